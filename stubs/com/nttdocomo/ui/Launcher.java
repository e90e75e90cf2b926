package com.nttdocomo.ui;

import java.awt.EventQueue;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the phone's application manager: it reads the application descriptor (.jam),
 * creates its AppClass, makes it the current application and calls start() on the event thread.
 * Usage: Launcher [descriptor], by default rft.jam from the class path. -Dserver.port=N points
 * the descriptor's localhost addresses at another port; -Dscratchpad=FILE picks the scratchpad
 * file (by default the AppName with .sp, in the working folder).
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        IApplication.exitOnTerminate = true;
        launch(args.length > 0 ? args[0] : null);
    }

    public static IApplication launch(String descriptor) throws Exception {
        Properties jam = new Properties();
        try (InputStream in = descriptor == null ? Launcher.class.getResourceAsStream("/rft.jam") : new FileInputStream(descriptor)) {
            jam.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String port = System.getProperty("server.port");
        if (port != null) {
            for (String key : jam.stringPropertyNames()) {
                jam.setProperty(key, jam.getProperty(key).replaceAll("localhost:\\d+", "localhost:" + port));
            }
        }
        String[] area = jam.getProperty("DrawArea").split("x");
        Display.setSize(Integer.parseInt(area[0].trim()), Integer.parseInt(area[1].trim()));
        System.setProperty("scratchpad.size", jam.getProperty("SPsize").trim());
        if (System.getProperty("scratchpad") == null) {
            System.setProperty("scratchpad", jam.getProperty("AppName").trim() + ".sp");
        }
        String url = jam.getProperty("PackageURL").trim();
        IApplication app = (IApplication) Class.forName(jam.getProperty("AppClass").trim()).getDeclaredConstructor().newInstance();
        app.sourceUrl = url.substring(0, url.lastIndexOf('/') + 1);
        String param = jam.getProperty("AppParam", "").trim();
        app.args = param.isEmpty() ? new String[0] : param.split(" +");
        IApplication.setCurrentApp(app);
        EventQueue.invokeAndWait(() -> Display.openWindow(jam.getProperty("AppName").trim()));
        EventQueue.invokeLater(app::start);
        return app;
    }
}

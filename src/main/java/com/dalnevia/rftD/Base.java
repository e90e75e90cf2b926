package com.dalnevia.rftD;

import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.opt.ui.j3d.Figure;
import com.nttdocomo.opt.ui.j3d.Texture;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import unnamed.MainCanvas;
import unnamed.GameScreen;

public class Base extends IApplication
{
	private MainCanvas mainScreen = null;
	public GameScreen engine = null;
	private static MediaSound currentBgm = null;
	public static AudioPresenter audioPresenter = null;
	// bit 0: sound, bit 1: vibration
	private static byte settingsFlags;
	private int[] leftXs;
	private int[] leftYs;
	private int[] rightXs;
	private int[] rightYs;
	public boolean[] inRace = new boolean[]
	{ false, false, false };
	// Images
	public Image[] digitImages;
	public Image[] speedDigitImages;
	public Image speedometerImage;
	public Image[] stripImages;
	public Image[] litStripImages;
	public Image warningImage;
	public Image gameOverImage;
	public Image[] numberImages;
	public Image emptyStarImage;
	public Image starImage;
	// Menus
	public String[] stageNames;
	public int stageCount;
	public Image[] riderFramesA;
	public Image[] riderFramesB;
	public Image[] riderFramesC;
	public Image[] riderFramesD;
	public Image hudImage;
	public Image[] crashFrames;
	public Image[] riderIconImages;
	public Image tileImage;
	public Image rankImage;
	public Image scoreImage;
	public Image timeImage;
	// 3D
	public Figure figure3d;
	public Texture texture;
	// Sound
	public MediaSound bgmSound;
	public MediaSound jingleSound;
	public MediaSound clickSound;
	public MediaSound failSound;
	public boolean loopBgm;
	public int targetSpeed;
	public int curveFactor;
	public int maxFuel;
	public byte[] sliderValues = new byte[3];
	public static int accentColor = Graphics.getColorOfRGB(255, 215, 31);
	/**
	 * Scratchpad file data position
	 */
	private static int baseOffset;
	public static int[] recordOffsets;
	public static Image loadingImage = null;
	/**
	 * Array to store the downloaded Scratchpad data blocks (each 10KB)
	 */
	private static byte[] downloadBuffer = null;
	/**
	 * Number of bytes of data in the last response (returned by
	 * available())
	 */
	private static int bytesAvailable;
	/**
	 * Text returned by score.php
	 */
	public static String resultText = null;
	/**
	 * Base URL of the server scripts
	 */
	private static String sourceUrl;
	/**
	 * Index of current SP file (part) that is getting downloaded
	 */
	private static int chunkIndex;
	/**
	 * Number of total SP files (parts) to be download
	 */
	private static int chunkCount;
	/**
	 * Number of retries to download the current SP file
	 */
	private static int retryCount;
	/**
	 * Size of one downloaded data block
	 */
	private static final int DATA_BLOCK_SIZE = 10240;
	/**
	 * Packed UI text; the strings below are slices of it
	 */
	private static final char[] TEXT_DATA = {
		928, 945, 961, 945, 954, 945, 955, 959,
		973, 956, 949, 32, 960, 949, 961, 953, 956, 941, 957,
		949, 964, 949, 917, 954, 954, 943, 957, 951, 963,
		951, 32, 46, 46, 46, 917, 947, 954, 945, 964, 940, 963,
		964, 945, 963, 951, 32, 46, 46, 46, 917, 954, 954, 943,
		957, 951, 963, 951, 32, 46, 46, 46, 917, 954, 954, 943,
		957, 951, 963, 951, 32, 46, 46, 46, 928, 955, 951, 961,
		959, 966, 959, 961, 943, 949, 962, 928, 961, 972,
		946, 955, 951, 956, 945, 915, 953, 945, 32, 957, 945,
		32, 960, 945, 943, 958, 949, 964, 949, 32, 956, 949, 32,
		964, 959, 32, 68, 101, 109, 111, 32, 86, 101, 108, 111, 99, 105, 97, 70, 49, 32, 84,
		82, 50, 44, 32, 949, 943, 957, 945, 953, 32, 945, 960, 945,
		961, 945, 943, 964, 951, 964, 951, 32, 951, 32, 949,
		947, 947, 961, 945, 966, 942, 32, 963, 945, 962, 32,
		963, 964, 959, 32, 115, 105, 116, 101, 917, 943, 957, 945, 953,
		32, 945, 960, 945, 961, 945, 943, 964, 951, 964, 959,
		32, 957, 945, 32, 949, 957, 949, 961, 947, 959, 960,
		959, 953, 942, 963, 949, 964, 949, 32, 964, 951, 957,
		32, 949, 960, 953, 955, 959, 947, 942, 32, 931, 973,
		957, 948, 949, 963, 951, 32, 916, 953, 954, 964, 973,
		959, 965, 32, 947, 953, 945, 32, 957, 945, 32, 963, 965,
		957, 949, 967, 943, 963, 949, 964, 949, 922, 940,
		957, 964, 949, 32, 949, 960, 945, 957, 949, 954, 943,
		957, 951, 963, 951, 32, 964, 959, 965, 32, 960, 945,
		953, 967, 957, 953, 948, 953, 959, 973, 32, 972, 964,
		945, 957, 32, 941, 967, 949, 964, 949, 32, 954, 940,
		955, 965, 968, 951, 32, 948, 953, 954, 964, 973, 959,
		965, 928, 941, 964, 965, 967, 949, 32, 954, 945, 955,
		973, 964, 949, 961, 959, 32, 115, 99, 111, 114, 101, 87, 114, 105, 116, 105,
		110, 103, 32, 69, 114, 114, 111, 114, 83, 101, 114, 118, 101, 114, 32, 69, 114, 114, 111, 114, 68,
		101, 118, 101, 108, 111, 112, 109, 101, 110, 116, 32, 69, 114, 114, 111, 114, 68, 97, 116, 97, 32,
		110, 111, 116, 32, 102, 111, 117, 110, 100, 46, 32, 82, 101, 115, 116, 97, 114, 116, 32, 116, 104,
		101, 32, 103, 97, 109, 101, 46, 915, 953, 945, 32, 957, 945, 32, 960,
		945, 943, 958, 949, 953, 962, 32, 972, 955, 959, 32,
		964, 959, 32, 960, 945, 953, 967, 957, 943, 948, 953,
		32, 956, 960, 949, 962, 32, 963, 964, 959, 32, 105, 45, 109, 111,
		100, 101, 44, 32, 949, 947, 947, 961, 940, 968, 959, 965, 32,
		963, 964, 959, 32, 115, 105, 116, 101, 964, 951, 962, 32, 954,
		945, 964, 951, 947, 959, 961, 943, 945, 962, 32, 71, 97,
		109, 101, 115, 32, 954, 945, 953, 32, 954, 945, 964, 941, 946,
		945, 963, 949, 32, 927, 923, 913, 32, 964, 945, 32, 960,
		945, 953, 967, 957, 943, 948, 953, 945, 46, 917, 960,
		953, 955, 959, 947, 941, 962, 957, 945, 953, 972,
		967, 953, 905, 967, 959, 962, 905, 967, 959, 962, 32,
		957, 945, 953, 905, 967, 959, 962, 32, 972, 967, 953,
		916, 972, 957, 951, 963, 951, 32, 957, 945, 953, 916,
		972, 957, 951, 963, 951, 32, 972, 967, 953, 904, 958,
		959, 948, 959, 962, 928, 943, 963, 969, 913, 960,
		959, 963, 964, 959, 955, 942, 917, 960, 945, 957,
		945, 966, 972, 961, 964, 969, 963, 951, 916, 953,
		940, 955, 949, 953, 956, 956, 945, 917, 954, 954,
		943, 957, 951, 963, 951, 924, 949, 957, 959, 973, 72,
		105, 103, 104, 32, 115, 99, 111, 114, 101, 115, 926, 945, 957, 940, 931,
		965, 957, 941, 967, 949, 953, 945, 917, 960, 953,
		964, 940, 967, 965, 957, 963, 951, 934, 961, 941,
		957, 959, 928, 961, 969, 964, 940, 952, 955, 951,
		956, 945, 83, 112, 101, 101, 100, 71, 114, 105, 112, 79, 105, 108, 78, 105, 118, 111, 114,
		97, 32, 83, 105, 116, 101 };
	public static String textChunk1 = new String(TEXT_DATA, 0, 22);
	public static String textChunk2 = new String(TEXT_DATA, 22, 12);
	public static String textChunk3 = new String(TEXT_DATA, 34, 15);
	public static String textChunk4 = new String(TEXT_DATA, 49, 12);
	public static String textChunk5 = new String(TEXT_DATA, 61, 12);
	public static String textChunk6 = new String(TEXT_DATA, 73, 11);
	public static String textChunk7 = new String(TEXT_DATA, 84, 8);
	public static String textChunk8 = new String(TEXT_DATA, 92, 80);
	public static String textChunk9 = new String(TEXT_DATA, 172, 0);
	public static String textChunk10 = new String(TEXT_DATA, 172, 80);
	public static String textChunk11 = new String(TEXT_DATA, 252, 58);
	public static String textChunk12 = new String(TEXT_DATA, 310, 21);
	public static String textChunk13 = new String(TEXT_DATA, 331, 13);
	public static String textChunk14 = new String(TEXT_DATA, 344, 12);
	public static String textChunk15 = new String(TEXT_DATA, 356, 17);
	public static String textChunk16 = new String(TEXT_DATA, 373, 0);
	public static String textChunk17 = new String(TEXT_DATA, 373, 33);
	public static String textChunk18 = new String(TEXT_DATA, 406, 65);
	public static String textChunk19 = new String(TEXT_DATA, 471, 51);
	public static String textChunk20 = new String(TEXT_DATA, 522, 8);
	public static String textChunk21 = new String(TEXT_DATA, 530, 3);
	public static String textChunk22 = new String(TEXT_DATA, 533, 3);
	public static String textChunk23 = new String(TEXT_DATA, 536, 4);
	public static String textChunk24 = new String(TEXT_DATA, 540, 8);
	public static String textChunk25 = new String(TEXT_DATA, 548, 8);
	public static String textChunk26 = new String(TEXT_DATA, 556, 10);
	public static String textChunk27 = new String(TEXT_DATA, 566, 10);
	public static String textChunk28 = new String(TEXT_DATA, 576, 6);
	public static String textChunk29 = new String(TEXT_DATA, 582, 4);
	public static String textChunk30 = new String(TEXT_DATA, 586, 8);
	public static String textChunk31 = new String(TEXT_DATA, 594, 12);
	public static String textChunk32 = new String(TEXT_DATA, 606, 9);
	public static String textChunk33 = new String(TEXT_DATA, 615, 8);
	public static String textChunk34 = new String(TEXT_DATA, 623, 5);
	public static String textChunk35 = new String(TEXT_DATA, 628, 11);
	public static String textChunk36 = new String(TEXT_DATA, 639, 4);
	public static String textChunk37 = new String(TEXT_DATA, 643, 8);
	public static String textChunk38 = new String(TEXT_DATA, 651, 10);
	public static String textChunk39 = new String(TEXT_DATA, 661, 5);
	public static String textChunk40 = new String(TEXT_DATA, 666, 10);
	public static String textChunk41 = new String(TEXT_DATA, 676, 5);
	public static String textChunk42 = new String(TEXT_DATA, 681, 4);
	public static String textChunk43 = new String(TEXT_DATA, 685, 3);
	public static String textChunk44 = new String(TEXT_DATA, 688, 11);
	public static String backLabel = textChunk44;
	public static String credit = "Nivora Games";

	public final void startScene(int sceneId)
	{
		this.inRace[0] = false;
		Display.setCurrent(this.mainScreen);
		this.mainScreen.initScreen(sceneId);
	}

	public final void resume()
	{
		try
		{
			if (this.inRace[0])
			{
				this.engine.resume();
			}
			else
			{
				this.mainScreen.onResume();
			}
		}
		catch (Exception e)
		{}
	}

	public final void drawBackdrop(Graphics graphics)
	{
		graphics.setColor(Graphics.getColorOfRGB(0, 0, 0));
		graphics.fillPolygon(this.leftXs, this.leftYs, 4);
		graphics.fillPolygon(this.rightXs, this.rightYs, 4);
	}

	public final void initPolygons()
	{
		this.leftYs = new int[4];
		this.leftYs[0] = this.leftYs[3] = this.leftYs[1] = this.leftYs[2] = 0;
		this.leftXs = new int[4];
		this.leftXs[0] = this.leftXs[3] = this.leftXs[1] = this.leftXs[2] = 0;
		this.rightXs = new int[4];
		this.rightXs[0] = this.rightXs[3] = this.rightXs[1] = this.rightXs[2] = 0;
		this.rightYs = new int[4];
		this.rightYs[0] = this.rightYs[3] = this.rightYs[1] = this.rightYs[2] = 0;
		this.rightYs[0] = (this.rightYs[3] = this.leftYs[2] = this.leftYs[1] = Display.getHeight() - 1);
		this.rightXs[2] = (this.rightXs[1] = this.leftXs[2] = this.leftXs[1] = Display.getWidth() - 1);
	}

	public final boolean updatePolygons()
	{
		try
		{
			this.leftXs[3] += 8;
			this.leftXs[2] -= 8;
			this.rightYs[3] -= 8;
			this.rightYs[2] += 8;
		}
		catch (Exception e)
		{}
		if (this.leftXs[3] > Display.getHeight() + 16) { return true; }

		return false;
	}

	public final void start()
	{
		sourceUrl = getSourceURL();// base URL of the server scripts
		// Location of the record offset table in the Scratchpad
		baseOffset = 546;
		this.engine = null;
		this.mainScreen = null;
		try
		{
			audioPresenter = AudioPresenter.getAudioPresenter();
		}
		catch (Exception e)
		{}

		try
		{
			this.mainScreen = new MainCanvas(this);
			Display.setCurrent(this.mainScreen);
			this.mainScreen.startLoading();
		}
		catch (Exception e)
		{}
	}

	public static final void onMediaStatus(MediaPresenter mediaPresenter, int mediaStatusCode, int resultCode)
	{
		if (mediaStatusCode == 3)// status 3: replay the current background music
		{
			if (currentBgm != null) Base.replayBgm();
		}
	}

	public static final void replayBgm()
	{
		if ((Base.settingsFlags & 1) != 0)
		{
			if (Base.currentBgm == null) return;
			try
			{
				Base.audioPresenter.stop();
				Base.audioPresenter.setSound(Base.currentBgm);
				Base.audioPresenter.play();
			}
			catch (Exception e)
			{}
		}
	}

	public static final void playBgm(MediaSound mediaSound)
	{
		if ((Base.settingsFlags & 1) != 0)
		{
			try
			{
				if (Base.currentBgm != null)
				{
					Base.audioPresenter.stop();
				}
				Base.audioPresenter.setSound(mediaSound);
				Base.audioPresenter.play();
				Base.currentBgm = mediaSound;
			}
			catch (Exception e)
			{}
		}
	}

	public static final void stopBgm()
	{
		if ((Base.settingsFlags & 1) != 0)
		{
			try
			{
				if (Base.currentBgm != null)
				{
					Base.audioPresenter.stop();
					Base.currentBgm = null;
				}
			}
			catch (Exception e)
			{}
		}
	}

	public static final void activateVibration()
	{
		if ((Base.settingsFlags & 2) != 0)
		{
			try
			{
				PhoneSystem.setAttribute(1, 1);
			}
			catch (Exception e)
			{}
		}
	}

	public static final void deactivateVibration()
	{
		if ((Base.settingsFlags & 2) != 0)
		{
			try
			{
				PhoneSystem.setAttribute(1, 0);
			}
			catch (Exception e)
			{}
		}
	}

	public static final boolean isSoundEnabled()
	{
		if ((Base.settingsFlags & 1) != 0) { return true; }
		return false;
	}

	public static final void enableSoundSetting()
	{
		Base.settingsFlags |= 1;
		Base.saveSettings();
	}

	public static final void disableSoundSetting()
	{
		if ((Base.settingsFlags & 1) != 0)
		{
			Base.stopBgm();
			Base.settingsFlags--;
		}
		Base.saveSettings();
	}

	public static final boolean isVibrationEnabled()
	{
		if ((Base.settingsFlags & 2) != 0) { return true; }
		return false;
	}

	public static final void enableVibrationSetting()
	{
		Base.settingsFlags |= 2;
		Base.saveSettings();
	}

	public static final void disableVibrationSetting()
	{
		if ((Base.settingsFlags & 2) != 0)
		{
			Base.deactivateVibration();
			Base.settingsFlags -= 2;
		}
		Base.saveSettings();
	}

	public static final void saveSettings()
	{
		Base.saveByte(3, Base.settingsFlags);
	}

	public static final void loadSettings()
	{
		Base.settingsFlags = Base.readByteRecord(3);
	}

	public static final String readPlayerName()
	{
		return Base.readStringRecord(16);// offset of the text string in the Scratchpad file
	}

	public static final void incrementPlayCount()
	{
		Base.saveInt(32, Base.readIntRecord(32) + 1);// offset of the playCount in the
							// Scratchpad file
	}

	public static final void addPlayTime(long millis)
	{
		Base.saveInt(36, Base.readIntRecord(36) + (int) (millis / 1000));// offset of the total
							// playTime
	}

	public static final Image loadImageTable()
	{
		DataInputStream si = null;
		try
		{
			si = Connector.openDataInputStream("scratchpad:///0;pos=" + baseOffset);
			// the table starts with its own size in bytes, followed by the record offsets
			recordOffsets = new int[si.readInt() >> 2];// 4 bytes per offset
			Base.recordOffsets[0] = baseOffset + (recordOffsets.length << 2);// just past the table
			for (int i = 1; i < recordOffsets.length; i++)
			{
				Base.recordOffsets[i] = baseOffset + si.readInt();
			}
			si.close();
			si = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (si != null) si.close();
			}
			catch (Exception e)
			{}
		}
		return Base.loadImage(0);// load the first image record
	}

	public static final Image loadImage(int numFile)
	{
		MediaImage image = MediaManager.getImage("scratchpad:///0;pos=" + recordOffsets[numFile]);
		try
		{
			image.use();
		}
		catch (Exception e)
		{}
		return image.getImage();
	}

	public static final MediaSound loadSound(int numFile)
	{
		MediaSound mediaSound = MediaManager.getSound("scratchpad:///0;pos=" + recordOffsets[numFile]);
		try
		{
			mediaSound.use();
		}
		catch (Exception e)
		{}
		return mediaSound;
	}

	public static final DataInputStream openRecordStream(int numFile)
	{
		DataInputStream di = null;
		try
		{
			di = Connector.openDataInputStream("scratchpad:///0;pos=" + recordOffsets[numFile]);
		}
		catch (Exception e)
		{}
		return di;
	}

	public static final boolean isFirstRun()
	{
		if (Base.readByteRecord(0) == 1)
		{
			return false;
		}
		return true;
	}

	public static final void saveByte(int offset, byte value)
	{
		DataOutputStream so = null;
		try
		{
			so = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
			so.writeByte(value);
			so.close();
			so = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (so != null) so.close();
			}
			catch (Exception e)
			{}
		}
	}

	public static final void saveInt(int offset, int value)
	{
		DataOutputStream so = null;
		try
		{
			so = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
			so.writeInt(value);
			so.close();
			so = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (so != null) so.close();
			}
			catch (Exception e)
			{}
		}
	}

	public static final void saveString(int offset, String value)
	{
		OutputStream so = null;
		try
		{
			so = Connector.openOutputStream("scratchpad:///0;pos=" + offset);
			so.write(value.getBytes());
			so.write(0);
			so.close();
			so = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (so != null) so.close();
			}
			catch (Exception e)
			{}
		}
	}

	private static int saveBytes(int offset, byte[] data, int length)
	{
		DataOutputStream so = null;
		if (length > 0)
		{
			try
			{
				so = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
				so.write(data, 0, length);
				so.close();
				so = null;
			}
			catch (Exception e)
			{
				try
				{
					if (so != null) so.close();
				}
				catch (Exception e0)
				{}
				return 4;
			}
			return 0;
		}

		return 4;
	}

	public static final byte readByteRecord(int offset)
	{
		DataInputStream di = null;
		byte b = 0;
		try
		{
			di = Connector.openDataInputStream("scratchpad:///0;pos=" + offset);
			b = di.readByte();
			di.close();
			di = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (di != null) di.close();
			}
			catch (Exception e)
			{}
		}
		return b;
	}

	public static final int readIntRecord(int offset)
	{
		DataInputStream di = null;
		int i = 0;
		try
		{
			di = Connector
							.openDataInputStream("scratchpad:///0;pos=" + offset);
			i = di.readInt();
			di.close();
			di = null;
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (di != null) di.close();
			}
			catch (Exception e)
			{}
		}
		return i;
	}

	public static final String readStringRecord(int offset)
	{
		DataInputStream di = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			di = Connector.openDataInputStream("scratchpad:///0;pos=" + offset);
			int i;
			while ((i = di.read()) != 0)
			{
				sb.append((char) i);
			}
			di.close();
		}
		catch (Exception e)
		{
			try
			{
				if (di != null) di.close();
			}
			catch (Exception e0)
			{}
			return "";
		}
		return sb.toString();
	}

	private static int downloadChunks(int[] progressTotal)
	{
		int loadResult = 0;
		try
		{
			while (Base.chunkIndex < Base.chunkCount)
			{
				if (Base.chunkIndex > 0 && Base.loadingImage == null)
				{
					Base.loadingImage = Base.loadImageTable();
				}
				int offset = Base.baseOffset + (Base.chunkIndex * Base.DATA_BLOCK_SIZE);
				retryCount = 0;
				if ((loadResult = Base.fetchData(Base.sourceUrl + "data.php?uid=UIDREQUEST&dm=1&cj=" + "rft" + "&l=" + "gr" + "&n=" + Base.chunkIndex, 0, Base.chunkIndex < Base.chunkCount - 1)) != 0)
				{
					return loadResult;
				}
				if ((loadResult = saveBytes(offset, Base.downloadBuffer, Base.bytesAvailable)) != 0)
				{
					return loadResult;
				}
				Base.chunkIndex++;
				Base.saveInt(12, Base.chunkIndex);
				progressTotal[0] += 10;
			}
		}
		catch (Exception e)
		{
			loadResult = 5;
		}
		return loadResult;
	}

	/*
	 * Result codes: 0 ok, 2 connection failed, 3 security error, 9 empty
	 * response, 7 stream not opened, 8 incomplete response (retried after a
	 * pause)
	 */
	private static synchronized int fetchData(String url, int resultCode, boolean requireFullBlock)
	{
		HttpConnection httpConnection = null;
		DataInputStream responseStream = null;
		int statusResult = resultCode;
		/* Download repeat limit */
		Base.retryCount++;
		if (Base.retryCount > 3) return statusResult;
		try
		{
			statusResult = 2;
			httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
			httpConnection.setRequestMethod(HttpConnection.GET);
			httpConnection.connect();
			statusResult = 9;
			int responseLength;
			if ((responseLength = (int) httpConnection.getLength()) != 0)
			{
				statusResult = 7;
				responseStream = httpConnection.openDataInputStream();
				statusResult = 8;
				// wait until the whole response is buffered
				for (int i = 0; i < 100; i++)
				{
					if ((Base.bytesAvailable = responseStream.available()) == responseLength)
					{
						break;
					}
					try
					{
						Thread.sleep(600L);
					}
					catch (Exception e1)
					{}
				}
				if (responseLength == Base.bytesAvailable && (!requireFullBlock || responseLength == Base.DATA_BLOCK_SIZE))
				{
					responseStream.readFully(Base.downloadBuffer, 0, responseLength);
					statusResult = 0;
				}
			}
		}
		catch (SecurityException se)
		{
			statusResult = 3;
		}
		catch (Exception e)
		{}
		try
		{
			if (responseStream != null) responseStream.close();
		}
		catch (Exception e)
		{}
		try
		{
			if (httpConnection != null) httpConnection.close();
		}
		catch (Exception e)
		{}
		if (statusResult == 8)
		{
			try
			{
				Thread.sleep(5000L);
			}
			catch (Exception e)
			{}
			return fetchData(url, statusResult, requireFullBlock);
		}
		return statusResult;
	}

	public final int initGame(int[] progressTotal)
	{
		int statusCode = 0;
		progressTotal[1] += 10;
		try
		{
			Base.downloadBuffer = new byte[Base.DATA_BLOCK_SIZE];
		}
		catch (Exception e)
		{
			return 5;
		}
		/* Check if it is the first runtime */
		if (isFirstRun())
		{
			Base.saveInt(32, 0);
			Base.saveInt(36, 0);
			Base.saveInt(12, 0);
			Base.saveByte(3, (byte) 3);
			GameScreen.initRecords();
			if ((statusCode = Base.downloadInfos()) != 0) return statusCode;
			progressTotal[0] += 10;
			Base.saveByte(0, (byte) 1);
		}
		Base.loadSettings();
		Base.chunkCount = Base.readIntRecord(8);
		Base.chunkIndex = Base.readIntRecord(12);
		progressTotal[1] += (Base.chunkCount - Base.chunkIndex) * 10;
		if (Base.chunkIndex < Base.chunkCount)
		{
			if ((statusCode = Base.downloadChunks(progressTotal)) != 0) return statusCode;
		}
		else
		{
			if (Base.chunkCount == 0) return 9;
			if (Base.loadingImage == null)
			{
				Base.loadingImage = Base.loadImageTable();
			}
		}
		return statusCode;
	}

	private static String readString(DataInputStream di, boolean skip0) throws Exception
	{
		StringBuffer sb = new StringBuffer(256);
		sb.insert(0, '\u0000');
		int i = 0;
		byte b = 0;
		if (!skip0)
		{
			do
			{
				b = di.readByte();
				sb.insert(i++, (char) (b & 0xFF));
			}
			while (b != 0);
		}
		// the text up to its terminating NUL
		return sb.substring(0, sb.indexOf("\u0000"));
	}

	private static int downloadInfos()
	{
		int blockCount = 0;
		int playCount = Base.readIntRecord(32);
		int playTime = Base.readIntRecord(36);
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream di = null;
		int statusResult;
		/* Download repeat limit */
		Base.retryCount = 0;
		if ((statusResult = Base.fetchData(Base.sourceUrl + "infos.php?uid=UIDREQUEST&v=2&dm=1&cj=" + "rft" + "&l=" + "gr" + "&ii=" + Base.readByteRecord(1) + "&nb=" + playCount + "&d=" + playTime, 0, false)) != 0) return statusResult;
		/* Initialize Descriptor */
		try
		{
			byteArrayInputStream = new ByteArrayInputStream(Base.downloadBuffer);
			di = new DataInputStream(byteArrayInputStream);
		}
		catch (Exception e)
		{
			try
			{
				if (di != null) di.close();
			}
			catch (Exception e0)
			{}
			try
			{
				if (byteArrayInputStream != null) byteArrayInputStream.close();
			}
			catch (Exception e0)
			{}
			return 5;
		}
		Base.resultText = null;
		String playerName;
		try
		{
			blockCount = di.readInt();
			playerName = Base.readString(di, false);
			di.readByte();
			boolean hasCredit = di.readByte() != 0;
			di.readByte();
			di.readByte();
			if (hasCredit)
			{
				Base.credit = Base.readString(di, false);
			}
		}
		catch (Exception e)
		{
			statusResult = 6;
			try
			{
				/* Close descriptor on error */
				di.close();
			}
			catch (Exception e0)
			{}
			try
			{
				byteArrayInputStream.close();
			}
			catch (Exception e0)
			{}
			return statusResult;
		}
		/* Close descriptor on check done */
		try
		{
			di.close();
		}
		catch (Exception e)
		{}
		try
		{
			byteArrayInputStream.close();
		}
		catch (Exception e)
		{}
		try
		{
			/* Save the infos for offline use */
			Base.saveInt(8, blockCount);// number of data chunks
			Base.saveString(16, playerName);
			Base.saveByte(1, (byte) ((Base.readByteRecord(1) + 1) & 0xFF));// info version
			Base.saveByte(2, (byte) 0);
			Base.saveInt(32, 0);
			Base.saveInt(36, 0);
		}
		catch (Exception e)
		{
			return 4;
		}
		return statusResult;
	}

	public static final int submitScore(int score, int time, int subScore1, int subScore2)
	{
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream di = null;
		int scoreResult;
		Base.retryCount = 0;
		if ((scoreResult = Base.fetchData(Base.sourceUrl + "score.php?uid=UIDREQUEST&cj=" + "rft" + "&s=" + score + "&t=" + time + "&nb=" + Base.readIntRecord(32) + "&s1=" + subScore1 + "&s2=" + subScore2, 0, false)) != 0) return scoreResult;
		/* Initialize Descriptor */
		try
		{
			byteArrayInputStream = new ByteArrayInputStream(Base.downloadBuffer);
			di = new DataInputStream(byteArrayInputStream);
		}
		catch (Exception e)
		{
			try
			{
				if (byteArrayInputStream != null) byteArrayInputStream.close();
			}
			catch (Exception e0)
			{}
			try
			{
				if (di != null) di.close();
			}
			catch (Exception e0)
			{}
			return 5;
		}
		try
		{
			if (di.readByte() != 1)
			{
				try
				{
					byteArrayInputStream.close();
				}
				catch (Exception e0)
				{}
				try
				{
					di.close();
					return 6;
				}
				catch (Exception e0)
				{
					return 6;
				}
			}
			Base.resultText = Base.readString(di, di.readByte() != 0);
		}
		catch (Exception e)
		{
			Base.resultText = null;
		}
		try
		{
			di.close();
		}
		catch (Exception e0)
		{}
		try
		{
			byteArrayInputStream.close();
		}
		catch (Exception e0)
		{}
		return 0;
	}
}

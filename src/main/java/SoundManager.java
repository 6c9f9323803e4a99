/*
 * Lazily created singleton that loads three tone files from the application's resources into
 * fixed-length buffers. It wraps each buffer in a Nokia Sound and plays one by index, but only
 * while the canvas's soundOn flag is set. 57: A single read fills at most these lengths, so a
 * longer file is cut short. 53: Any failure here, such as a missing resource, ends loading quietly
 * and leaves the later sounds null. 76: This flag is read on every call, so toggling it takes
 * effect on the next play.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundManager
{		
	static SoundManager instance = null;
	Sound[] sounds = new Sound[3];
	byte[][] soundData = new byte[3][];

	static final SoundManager getInstance()
	{
		if (instance == null)
		{
			instance = new SoundManager();
		}
		return instance;
	}
	SoundManager()
	{
		load();
	}
	final void load()
	{
		try
		{
			soundData[0] = new byte[19];
			soundData[1] = new byte[31];
			soundData[2] = new byte[194];
			// This order sets the index play takes: 0 attack, 1 level-up, 2 field.
			String[] fileNames = {"/attack.ott","/levelup.ott","/field.ott"};
			for (int i = 0; i < 3; i++)
			{
				InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(fileNames[i]);
				resourceAsStream.read(soundData[i]);
				resourceAsStream.close();
			}
			sounds[0] = new Sound(soundData[0], 1);
			sounds[1] = new Sound(soundData[1], 1);
			sounds[2] = new Sound(soundData[2], 1);		
		}
		catch (Exception e)
		{		
		}
	}
	final void play(int index)
	{
		if (!RagMerchant.canvas.soundOn)
		{
			return;
		}
		try
		{
			sounds[index].play(1);
		}
		catch (Exception e)
		{
		}
	}
	final void stopAll()
	{
		for (int i = 0; i < 3; i++)
		{
			sounds[i].stop();
		}
	}
}

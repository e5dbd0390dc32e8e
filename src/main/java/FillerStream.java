import java.io.InputStream;

/**
 * An endless stream that gives the low byte of its value at every read.
 */
public final class FillerStream extends InputStream
{
	private int value;

	public FillerStream(int value)
	{
		// Masking keeps read() in 0..255, so it never returns -1 and the stream never ends.
		this.value = value & 0xFF;
	}

	public final int read()
	{
		return value;
	}
}

package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p class="note">This class is-a {@link android.content.res.AssetFileDescriptor} and support decrypt operation</p>.
 *
 */
public class EncryptedAssetDescriptor extends AssetFileDescriptor {

	/** Whether the original asset values are used instead of the temporary file */ 
	public boolean useOriginal = true;
	/** Temporary disposable target descriptor */
	public FileDescriptor tempFileDescriptor;
	/** Temporary input stream cache */
	public FileInputStream tempStream;
	/** Temporary file path cache */
	public String tempPath;
	/** Temporary file length cache */
	public long tempLength;
	
	/**
	 * Default constructor 
	 *
	 * @param source the given asset file descriptor
	 */
	public EncryptedAssetDescriptor(final AssetFileDescriptor source) {
		super(source.getParcelFileDescriptor(), source.getStartOffset(), source.getLength());
	}

	
	/**
	 * <p class="note">Closes and deletes the temporary decrypted file, if any, then the original descriptor.</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public void close() throws IOException {
		
		if (tempStream != null) {
			tempStream.close();
			new File(tempPath).delete();
		}
		super.close();
	}
	
	/**
	 * Overridden method. <p class="note">Returns a stream over this descriptor's data.</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public FileInputStream createInputStream() throws IOException {
		
		// negative length means the whole file
		if (getLength() < 0)
			return new ParcelFileDescriptor.AutoCloseInputStream(getParcelFileDescriptor());
		
		return new AssetFileDescriptor.AutoCloseInputStream(this);
	}
	
	/**
	 * Overridden method. <p class="note">Not supported by this method.</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public java.io.FileOutputStream createOutputStream() throws IOException {
		
		super.createOutputStream();
		throw new IOException(ArchiveUtil.decodeString("", (short) (SharedSeed.value() ^ 0xFFFFA527)));
	}

	/**
	 * Overridden method. <p class="note">Overridden to return the current length when a length was declared</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public long getDeclaredLength() {

		final long value = super.getDeclaredLength();
		return value != AssetFileDescriptor.UNKNOWN_LENGTH ? getLength() : value;
	}

	/**
	 * Overridden method. <p class="note">Overridden to return the temporary decrypted file location descriptor</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public FileDescriptor getFileDescriptor() {

		return tempFileDescriptor;
	}

	/**
	 * Overridden method. <p class="note">Overridden to return the decrypted file length</p>
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public long getLength() {
		
		return useOriginal ? super.getLength() : tempLength;
	}

	/**
	 * Overridden method. <p class="note">Overridden to return a {@link android.os.ParcelFileDescriptor} of the decrypted input stream</p>.
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public ParcelFileDescriptor getParcelFileDescriptor() {
		
		if (useOriginal)
			return super.getParcelFileDescriptor();
		
		ParcelFileDescriptor descriptor = null;

		try {
			File file = new File(tempPath);
			if (file.exists())
				descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception ignored) {
		}

		return descriptor;
	}

	/**
	 * Overridden method. <p class="note">Overridden to return ZERO offset, since the descriptor starts in a temporary file</p>.
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public long getStartOffset() {

		return useOriginal ? super.getStartOffset() : 0;
	}

	/**
	 * Performs file data decryption
	 *
	 * @throws IOException
	 *             File I/O exception
	 */
	public void decryptToTemp(final byte[] resource, final byte[] decryptKey) throws IOException {

		FileOutputStream tempOut = null;
		FileInputStream sourceIn = null;
		InputStream in = null;

		try {
			final String tempPrefix =
				PrefixDecoder.decode("", (short) (0x2E90 ^ ContextSeed.value()), (short) (0x6552 ^ ContextSeed.value()));
			short key =
				(short) (SharedSeed.value() ^ 0xFFFFEF4F);
			short step =
				(short) (SharedSeed.value() ^ 0xFFFFC60A);

			int[] codePoints = new int["".length()];
			CharCursor cursor = new CharCursor("");
			int count = 0;
			while (cursor.hasNext()) {
				int codePoint = cursor.nextChar();
				CharTable table = CharTable.of(codePoint);
				int index = table.toIndex(codePoint);
				short[] keys = StringDecoder.keys;
				short mask = keys[count % keys.length];
				codePoints[count] = table.fromIndex((mask ^ (key + key + count * step)) + index);
				count++;
			}
			String encClass = new String(codePoints, 0, count);

			// retrieves a context
			Class<?> cls;
			try {
				cls = Class.forName(encClass);
				Class<?>[] parameterTypes = new Class<?>[0];
				Object[] args = new Object[0];
				String encMethod =
					StringDecoder.decode("", (short) (ContextSeed.value() ^ 0x48B8));

				Method method = cls.getDeclaredMethod(encMethod, parameterTypes);
				Context context = null;

				try {
					method.setAccessible(true);
					context = (Context) method.invoke(null, args);
				} catch (InvocationTargetException ite) {
					throw sneakyThrow(ite.getCause());
				}

				File tempFile = File.createTempFile(tempPrefix, null, context.getCacheDir());
				tempFile.deleteOnExit();
				tempPath = tempFile.getAbsolutePath();

				// create the destination and source streams
				tempOut = new FileOutputStream(tempFile);
				sourceIn = super.createInputStream();

				// *** obtain the decryption stream ***

				encClass =
					FileNetUtils.decodeString(
						"",
						(short) (LoaderSeed.value() ^ 0x79A7),
						(short) (LoaderSeed.value() ^ 0x1405));
				cls = Class.forName(encClass);
				parameterTypes = new Class<?>[3];

				short base = (short) (SharedSeed.value() ^ 0xFFFFAA87);
				short stride = (short) (SharedSeed.value() ^ 0xFFFF9889);
				codePoints = new int["".length()];
				cursor = new CharCursor("");
				count = 0;
				while (cursor.hasNext()) {
					int codePoint = cursor.nextChar();
					CharTable table = CharTable.of(codePoint);
					int index = table.toIndex(codePoint);
					codePoints[count] = table.fromIndex((base ^ count * stride) + index);
					count++;
				}
				parameterTypes[0] = Class.forName(new String(codePoints, 0, count));
				parameterTypes[1] = byte[].class;
				parameterTypes[(int) (2 - 1 << 1)] = byte[].class;
				args = new Object[3];
				args[0] = sourceIn;
				args[1] = resource;
				args[2] = decryptKey;

				short offset = (short) (SharedSeed.value() ^ 0xFFFF8D2E);
				short factor = (short) (SharedSeed.value() ^ 0xFFFFC271);
				codePoints = new int["".length()];
				cursor = new CharCursor("");
				count = 0;
				while (cursor.hasNext()) {
					int codePoint = cursor.nextChar();
					CharTable table = CharTable.of(codePoint);
					int index = table.toIndex(codePoint);
					short[] keys = StringDecoder.keys;
					short mask = keys[count % keys.length];
					codePoints[count] = table.fromIndex(index - (mask ^ (count * factor + offset)));
					count++;
				}
				String decryptMethod = new String(codePoints, 0, count);

				method = cls.getDeclaredMethod(decryptMethod, parameterTypes);
				try {
					method.setAccessible(true);
					in = (InputStream) method.invoke(null, args);
				} catch (InvocationTargetException ite) {
					throw sneakyThrow(ite.getCause());
				}

				// handle transfer to the output stream
				byte[] buffer = new byte[8192];
				int len;

				while ((len = in.read(buffer)) > 0)
					tempOut.write(buffer, 0, len);

				// updates variables
				tempLength = tempFile.length();

				// closes the decryption streams
				sourceIn.close();
				tempOut.close();
				tempOut = null;
				in.close();
				in = null;

				// opens the decrypted file descriptors
				tempStream =
					new FileInputStream(new File(tempPath));
				tempFileDescriptor = tempStream.getFD();

				// stop using the original descriptor values
				useOriginal = false;
			} catch (Exception ex) {

				throw new IOException(ex.getMessage());
			}
		} finally {
			try {
				if (tempOut != null)
					tempOut.close();
				if (sourceIn != null)
					sourceIn.close();
				if (in != null)
					in.close();
			} catch (Exception ioex) {
				throw new IOException(ioex.getMessage());
			}
		}
	}
	
	/**
	 * <p class="note">Overridden to throw an exception, it not supported by this class type</p>.
	 * <i>{@inheritDoc}</i>
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		int seed = ParcelSeed.value() ^ 0xCCB93C83;
		short key = (short) (TwisterRandom.randomInt() ^ seed);
		int[] codePoints = new int["".length()];
		CharCursor cursor = new CharCursor("");
		int count = 0;
		while (cursor.hasNext()) {
			int codePoint = cursor.nextChar();
			CharTable table = CharTable.of(codePoint);
			int index = table.toIndex(codePoint);
			short[] keys = StringDecoder.keys;
			short mask = keys[count % keys.length];
			codePoints[count] = table.fromIndex((mask ^ (key + key + count)) + index);
			count++;
		}

		String message = new String(codePoints, 0, count);

		throw new RuntimeException(message);
	}

	/** Rethrows the given throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for the GetKeyPic control, which this machine does not have: its public members are the
 * members that org.fenvavia.xtxapp.GetKeyPic invokes. Pictures are Base64, done with javax.imageio;
 * the key picture is drawn from the fingerprint of a container's public key on the soft USB key.
 */
public class GetKeyPic {
	/** IMAGE_FORMAT_JPEG (1) … IMAGE_FORMAT_BMP (5) */
	static final String[] FORMATS = { "jpeg", "gif", "png", "tiff", "bmp" };

	/** An 8 x 8 pattern of the first 64 bits of the SHA-256 fingerprint, in the colour of the next three bytes, as GIF. */
	public String GetPic(String container) throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest(XTXAppCOM.cert(container).getPublicKey().getEncoded());
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 80);
		g.setColor(new Color(h[8] & 0xff, h[9] & 0xff, h[10] & 0xff));
		for (int i = 0; i < 64; i++)
			if ((h[i / 8] >> (i % 8) & 1) != 0)
				g.fillRect(i % 8 * 10, i / 8 * 10, 10, 10);
		g.dispose();
		return write(img, "gif");
	}

	public String GetPic1(String container) throws Exception {
		return GetPic(container);
	}

	public String Hash(String data) throws Exception {
		return Base64.toBase64String(MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8)));
	}

	public String ConvertPicFormat(String pic, short type) throws Exception {
		if (type < 1 || type > FORMATS.length)
			throw new IllegalArgumentException("image format " + type);
		return convert(pic, FORMATS[type - 1], 0, 0);
	}

	public String ConvertGif2Jpg(String gif) throws Exception {
		return convert(gif, "jpeg", 0, 0);
	}

	public String ConvertPicSize(String pic, short width, short height) throws Exception {
		return convert(pic, null, width, height);
	}

	/** The picture in the format (null: its own), scaled to width x height (0: its own size). */
	private static String convert(String pic, String format, int width, int height) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Base64.decode(pic)));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext())
			throw new IllegalArgumentException("not a picture");
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage src = reader.read(0);
		if (width == 0) {
			width = src.getWidth();
			height = src.getHeight();
		}
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return write(img, format == null ? reader.getFormatName() : format);
	}

	private static String write(BufferedImage img, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, format, out))
			throw new IllegalArgumentException("no writer for " + format);
		return Base64.toBase64String(out.toByteArray());
	}
}

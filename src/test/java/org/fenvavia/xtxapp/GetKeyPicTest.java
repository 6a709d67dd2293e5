/*
 * Checks the GetKeyPic wrapper: the picture drawn for a container's key, the hash call and
 * conversions between picture formats and sizes, reading each result back with ImageIO.
 */
package org.fenvavia.xtxapp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GetKeyPicTest extends Keys {
	GetKeyPic gkp;
	String pic;

	@BeforeEach
	void keyPicture() throws Exception {
		gkp = new GetKeyPic();
		pic = gkp.GetPic("demo");
	}

	/** the format name and size of a Base64 picture */
	static String info(String pic) throws Exception {
		// Takes the first ImageIO reader that recognises the decoded bytes; next throws
		// NoSuchElementException when none does.
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(pic)));
		ImageReader r = ImageIO.getImageReaders(in).next();
		r.setInput(in);
		return r.getFormatName().toLowerCase() + " " + r.getWidth(0) + "x" + r.getHeight(0);
	}

	@Test
	void pictureOfTheContainersKey() throws Exception {
		assertEquals("gif 80x80", info(pic));
		assertEquals(pic, gkp.GetPic1("demo"));
		assertNotEquals(pic, gkp.GetPic("alice"));
		// A container on no inserted key gives null.
		assertNull(gkp.GetPic("nobody"));
	}

	@Test
	void hash() {
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", gkp.Hash("abc"));
	}

	@Test
	void convertsFormats() throws Exception {
		String[] names = { "jpeg 80x80", "gif 80x80", "png 80x80", "tif 80x80", "bmp 80x80" };
		// Types 1 to 5 map in order to JPEG, GIF, PNG, TIFF and BMP; ImageIO names TIFF tif.
		for (short type = 1; type <= 5; type++)
			assertEquals(names[type - 1], info(gkp.ConvertPicFormat(pic, type)));
		// Type 6 is past the last format, and bytes that are no picture are refused; both give
		// null.
		assertNull(gkp.ConvertPicFormat(pic, (short) 6));
		assertNull(gkp.ConvertPicFormat("bm90IGEgcGljdHVyZQ==", (short) 3));
		assertEquals("jpeg 80x80", info(gkp.ConvertGif2Jpg(pic)));
	}

	@Test
	void resizes() throws Exception {
		assertEquals("gif 40x30", info(gkp.ConvertPicSize(pic, (short) 40, (short) 30)));
	}
}

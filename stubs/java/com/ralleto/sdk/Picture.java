/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it: draws the generated camera
 * pictures and the tone the stand-in streams.
 */
package com.ralleto.sdk;

/**
 * The generated picture of a camera: a background in a colour taken from the camera id with grid
 * lines, a square in the opposite colour in the middle of the scene and a white bar sweeping
 * across it every four seconds. The PTZ position {pan, tilt, zoom} moves and scales the scene.
 */
class Picture {

	/** 0xRRGGBB pixels, row by row, of the camera's picture at the given time. */
	static int[] render(SiteFile.Camera camera, long time, float[] ptz, int width, int height) {
		int[] pixels = new int[width * height];
		int base = hsv((int) ((camera.centralId * 31 + camera.localId * 67) % 360));
		int opposite = 0xFFFFFF - base;
		int dark = (base >> 1) & 0x7F7F7F;
		double phase = (time % 4000L) / 4000.0;
		for (int y = 0; y < height; y++) {
			double sy = ((y + 0.5) / height - 0.5) / ptz[2] + 0.5 + ptz[1];
			double fy = sy * 8 - Math.floor(sy * 8);
			for (int x = 0; x < width; x++) {
				double sx = ((x + 0.5) / width - 0.5) / ptz[2] + 0.5 + ptz[0];
				double fx = sx * 8 - Math.floor(sx * 8);
				double bar = sx - Math.floor(sx) - phase;
				int c;
				if (bar >= 0 && bar < 0.05) {
					c = 0xFFFFFF;
				} else if (sx >= 0.4 && sx < 0.6 && sy >= 0.35 && sy < 0.65) {
					c = opposite;
				} else if (fx < 0.04 || fy < 0.04) {
					c = dark;
				} else {
					c = base;
				}
				pixels[y * width + x] = c;
			}
		}
		return pixels;
	}

	/** 3 bytes a pixel: blue, green, red (the layout the grid reads). */
	static byte[] packed(int[] pixels) {
		byte[] out = new byte[pixels.length * 3];
		for (int i = 0, j = 0; i < pixels.length; i++) {
			out[j++] = (byte) pixels[i];
			out[j++] = (byte) (pixels[i] >> 8);
			out[j++] = (byte) (pixels[i] >> 16);
		}
		return out;
	}

	/** Planar 4:2:0: Y plane width*height, then U and V planes of width*height/4 each. */
	static byte[] planar(int[] pixels, int width, int height) {
		int size = width * height;
		byte[] out = new byte[size + size / 2];
		for (int i = 0; i < size; i++) {
			int c = pixels[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			out[i] = (byte) clip((int) (0.299 * r + 0.587 * g + 0.114 * b));
		}
		int cw = width / 2;
		for (int y = 0; y < height / 2; y++) {
			for (int x = 0; x < cw; x++) {
				int c = pixels[(y * 2) * width + x * 2];
				int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
				out[size + y * cw + x] = (byte) clip((int) (-0.169 * r - 0.331 * g + 0.5 * b + 128));
				out[size + size / 4 + y * cw + x] = (byte) clip((int) (0.5 * r - 0.419 * g - 0.081 * b + 128));
			}
		}
		return out;
	}

	/** 4 bytes a pixel: red, green, blue, alpha 255. */
	static void rgba(int[] pixels, byte[] out) {
		for (int i = 0, j = 0; i < pixels.length; i++) {
			out[j++] = (byte) (pixels[i] >> 16);
			out[j++] = (byte) (pixels[i] >> 8);
			out[j++] = (byte) pixels[i];
			out[j++] = (byte) 0xFF;
		}
	}

	/** count 16-bit little-endian mono samples of a sine tone, starting at sample number first. */
	static byte[] tone(double hertz, int sampleRate, long first, int count) {
		byte[] out = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * hertz * (first + i) / sampleRate));
			out[i * 2] = (byte) v;
			out[i * 2 + 1] = (byte) (v >> 8);
		}
		return out;
	}

	private static int clip(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/** 0xRRGGBB of a hue (degrees) at saturation 0.7 and value 0.85. */
	private static int hsv(int hue) {
		double v = 0.85, s = 0.7;
		double c = v * s;
		double x = c * (1 - Math.abs((hue / 60.0) % 2 - 1));
		double m = v - c;
		double r, g, b;
		if (hue < 60) {
			r = c; g = x; b = 0;
		} else if (hue < 120) {
			r = x; g = c; b = 0;
		} else if (hue < 180) {
			r = 0; g = c; b = x;
		} else if (hue < 240) {
			r = 0; g = x; b = c;
		} else if (hue < 300) {
			r = x; g = 0; b = c;
		} else {
			r = c; g = 0; b = x;
		}
		return ((int) ((r + m) * 255) << 16) | ((int) ((g + m) * 255) << 8) | (int) ((b + m) * 255);
	}
}

/*
 * Parses tab-separated lines into one theme for the requested id, picking up an optional alpha
 * line, a layout line and any number of sprite lines. It then rejects the result unless a usable
 * layout and at least one sprite were found.
 */
package org.selvevio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

final class OverlayTheme {
	static final class Sprite {
		String control;
		String direction;
		String state;
		float u;
		float v;
		float width;
		float height;
		float x;
		float y;
	}

	float scale;
	float travel;
	/**
	 * Stays 1 unless an alpha line is read.
	 */
	float alpha = 1;
	float designHeight;
	String image;
	final ArrayList<Sprite> sprites = new ArrayList<>();

	static OverlayTheme read(Reader reader, String expectedId) throws IOException {
		OverlayTheme theme = new OverlayTheme();
		BufferedReader input = new BufferedReader(reader);
		try {
			String line;
			while ((line = input.readLine()) != null) {
				String[] field = line.split("\\t");
				// Alpha lines carry no id, so the last alpha line in the stream wins whatever
				// theme is requested.
				if (field.length == 2 && field[0].equals("alpha")) {
					theme.alpha = Float.parseFloat(field[1]);
				} else if (field.length == 7 && field[0].equals("layout") && field[1].equals(expectedId)) {
					// A later matching layout line overwrites an earlier one, and field[2] is
					// never read.
					theme.designHeight = Float.parseFloat(field[3]);
					theme.image = field[4];
					theme.scale = Float.parseFloat(field[5]);
					theme.travel = Float.parseFloat(field[6]);
				} else if (field.length == 11 && field[0].equals("sprite") && field[1].equals(expectedId)) {
					Sprite sprite = new Sprite();
					sprite.control = field[2];
					sprite.direction = field[3];
					sprite.state = field[4];
					sprite.u = Float.parseFloat(field[5]);
					sprite.v = Float.parseFloat(field[6]);
					sprite.width = Float.parseFloat(field[7]);
					sprite.height = Float.parseFloat(field[8]);
					sprite.x = Float.parseFloat(field[9]);
					sprite.y = Float.parseFloat(field[10]);
					theme.sprites.add(sprite);
				}
			}
		} catch (NumberFormatException e) {
			// Parse errors surface as IOException, so callers handle one failure type.
			throw new IOException("Invalid overlay theme", e);
		}
		// Without a matching layout line, designHeight and scale stay 0, so a missing layout fails
		// here; travel is not checked.
		if (theme.image == null || theme.designHeight <= 0 || theme.scale <= 0 || theme.sprites.isEmpty()) {
			throw new IOException("Missing overlay theme layout: " + expectedId);
		}
		return theme;
	}
}

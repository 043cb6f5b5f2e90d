package com.pelrorix.layer;

import java.util.ArrayList;

/**
 * The layers of a program, in the order they were added.
 */
public class Layers extends ArrayList<Layer> {

	private static final long serialVersionUID = 1L;

	public void updateApiKey(String apiKey) {
		for (Layer layer : this)
			layer.updateApiKey(apiKey);
	}
}

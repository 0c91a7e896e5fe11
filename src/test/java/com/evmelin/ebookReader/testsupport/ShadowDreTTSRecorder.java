/*
 * Shadows DreTTS so that setParam and synthText still run the engine's own code through a @Direct
 * reflector, while recording what went through. It keeps each spoken text, the size of the file at
 * DreCommon.ttsPath right after each synthesis, and the last value set for each parameter. The
 * records are static and shared by all instances and tests, so a test calls clear first.
 */
package com.evmelin.ebookReader.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.evmelin.dreye.DreCommon;
import com.evmelin.dreye.DreTTS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test scope only: watches what reaches the speech engine (the stand-in still does the work): each
 * text it speaks, the size of the WAV it wrote, and the last value of each parameter.
 */
@Implements(DreTTS.class)
public class ShadowDreTTSRecorder {
	public static final List<String> texts = new ArrayList<String>();
	public static final List<Long> wavs = new ArrayList<Long>();
	public static final Map<Integer, Integer> params = new HashMap<Integer, Integer>();

	@RealObject
	private DreTTS engine;

	public static void clear() {
		texts.clear();
		wavs.clear();
		params.clear();
	}

	@Implementation
	public void setParam(int param, int value) {
		params.put(param, value);
		// The value is recorded before the engine's own setParam runs.
		reflector(Engine.class, engine).setParam(param, value);
	}

	@Implementation
	public short synthText(String text) {
		// The real synthesis runs first, so the file length read next belongs to this text.
		short result = reflector(Engine.class, engine).synthText(text);
		texts.add(text);
		// File.length gives 0 for a missing file, so a synthesis that wrote nothing records 0.
		wavs.add(new File(DreCommon.ttsPath).length());
		return result;
	}

	@ForType(DreTTS.class)
	interface Engine {
		@Direct
		void setParam(int param, int value);

		@Direct
		short synthText(String text);
	}
}

/*
 * Keeps one shared list of up to six recently used light colors, newest first, stored in shared
 * preferences as comma-separated eight-digit hex values. Each public call other than setColors
 * loads the list lazily. Saved colors are read and topped up with defaults, or, when nothing is
 * stored, the defaults alone are saved. saveColor pushes a color to the front and trims the list,
 * while setColors replaces and truncates it; both write back at once.
 */
package com.torvilor.android.devices.lights;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LightColorRepository
{
	/** Default colors used to fill the recent color list. */
	private final static Integer[] COLORS = new Integer[] { Color.BLUE, Color.CYAN, Color.GREEN, Color.RED,
			Color.MAGENTA, Color.YELLOW };

	/**
	 * Creates the instance on first call, so all callers share one colors list.
	 */
	public static LightColorRepository getInstance()
	{
		if (instance == null)
		{
			instance = new LightColorRepository();
		}
		return instance;
	}

	/**
	 * Puts the color at the front of the recent colors and drops the oldest one beyond the limit.
	 */
	public void saveColor(Context context, int color)
	{
		initColors(context);
		colors.addFirst(color);
		if (colors.size() > MAX_RECENT_COLORS)
		{
			colors.removeLast();
		}
		saveColors(context, colors);
	}

	public List<Integer> getColors(Context context)
	{
		initColors(context);
		// Returns the internal list itself, so caller changes to it show up in later saves.
		return colors;
	}

	public void setColors(Context context, List<Integer> colors)
	{
		// Keeps the first six entries; with eight given colors, the last two are dropped.
		// Iterating the argument after replacing the field also works when the argument is the old
		// field.
		this.colors = new LinkedList<>();
		Iterator<Integer> colorsIterator = colors.iterator();
		while (this.colors.size() < MAX_RECENT_COLORS && colorsIterator.hasNext())
		{
			this.colors.add(colorsIterator.next());
		}
		saveColors(context, this.colors);
	}

	// *************************** private ********************************
	private static final int MAX_RECENT_COLORS = 6;
	/** Log tag. */
	private final static String TAG = LightColorRepository.class.getSimpleName();
	private static LightColorRepository instance;
	private LinkedList<Integer> colors = new LinkedList<>();

	private void initColors(Context context)
	{
		// Loads only while the in-memory list is empty; once filled, it is not reread from
		// preferences.
		if (colors.isEmpty())
		{
			List<Integer> savedColors = getSavedColors(context);
			if (savedColors.isEmpty())
			{
				initDefaultColors(context);
			} else
			{
				colors.addAll(savedColors);
				if (colors.size() < MAX_RECENT_COLORS)
				{
					// With two saved colors, BLUE, CYAN, GREEN and RED are appended to reach six;
					// this top-up is not stored until the next save.
					fillWithDefaultColors(colors);
				}
			}
		}
	}

	private void initDefaultColors(Context context)
	{
		colors = new LinkedList<>();
		fillWithDefaultColors(colors);
		setColors(context, colors);
	}

	private void fillWithDefaultColors(List<Integer> colorsToFill)
	{
		for (int i = 0; colorsToFill.size() < MAX_RECENT_COLORS && i < COLORS.length; i++)
		{
			colorsToFill.add(COLORS[i]);
		}
	}

	private List<Integer> getSavedColors(Context context)
	{
		// Must use the same preferences file and key as saveColors.
		SharedPreferences sharedPreferences = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
		String colorsStr = sharedPreferences.getString(Constants.PREFERENCES_NAMES.recentColorList.name(), null);
		if (colorsStr == null)
		{
			Log.d(TAG, "No saved recent colors found");
			return new ArrayList<>();
		}
		// Stored as comma separated ARGB hex values
		String[] colorsSplits = colorsStr.split(",");
		// Each value parses as a long and then narrows to int, so "FF0000FF" keeps its ARGB bits
		// despite exceeding int range. At most six values are kept, and malformed text throws
		// NumberFormatException.
		return Stream.of(colorsSplits).map(s -> ((Long) Long.parseLong(s, 16)).intValue()).limit(MAX_RECENT_COLORS)
				.toList();
	}

	private void saveColors(Context context, final List<Integer> colors)
	{
		// An empty list is not written, so stored colors survive setColors with an empty list.
		if (colors == null || colors.isEmpty()) return;
		// %08X writes the int's two's-complement bits, so negative ARGB colors become eight hex
		// digits that getSavedColors can parse back.
		String colList = TextUtils.join(",", Stream.of(colors).map((color) -> String.format("%08X", color)).toList());
		SharedPreferences.Editor editor = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
				.edit();
		editor.putString(Constants.PREFERENCES_NAMES.recentColorList.name(), colList);
		editor.apply();
	}
}

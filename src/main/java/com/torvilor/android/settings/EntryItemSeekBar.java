/*
 * Slider settings row that maps seek bar positions 0 to maximumSeekBarValue onto a table of real
 * values. The constructors build that table from a range, a stepped range, a list or an array.
 * getValueForSeekbar turns the current value into a position, onValueChanged turns a position back
 * into a value, and stringifyValue formats a value through an optional ValueStringifier.
 */
package com.torvilor.android.settings;

import com.annimon.stream.Stream;

import java.util.List;

public class EntryItemSeekBar extends EntryItem {
	private int value = 0, minimum = 0, maximum = 100; 
	private int maximumSeekBarValue = 0;
	private int[] values;
	private ValueStringifier stringifier;


	public EntryItemSeekBar(String title, String textOn, int value,
			int minimum, int maximum) {
		super(title, textOn);	
		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
		
		maximumSeekBarValue = (maximum - minimum);
		values = new int[maximumSeekBarValue + 1];
		
		for (int i = 0; i<values.length; i++)
		{
			values[i] = i + minimum;
		}
	}
	
	public EntryItemSeekBar(String title, String textOn, int value, int minimum, int maximum, int step)
	{
		super(title, textOn);
		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;

		// Example: minimum 0, maximum 10, step 3 gives 10 / 3 = 3 plus 1 for the remainder, so
		// positions 0 to 4 with values {0,3,6,9,12}, and the last entry is then forced to 10. A
		// step of 0 throws ArithmeticException.
		maximumSeekBarValue = ((maximum - minimum) / step);

		if ((maximum - minimum) % step != 0) { maximumSeekBarValue++; }
		values = new int[maximumSeekBarValue + 1];

		for (int i = 0; i < values.length; i++)
		{
			values[i] = (i * step) + minimum;
		}

		if (values[maximumSeekBarValue] != maximum)
		{
			values[maximumSeekBarValue] = maximum;
		}
	}
	
	public EntryItemSeekBar(String title, String textOn, int value, List<Integer> values) {
		super(title, textOn);	
	
		this.value = value;

		// The list must not be empty; minimum and maximum come from its first and last elements,
		// not from a search.
		maximumSeekBarValue = values.size() - 1;

		this.minimum = values.get(0);
		this.maximum = values.get(values.size() - 1);
		this.values = new int[values.size()];
		// The lambda parameter cannot be named value because a lambda may not redeclare the
		// constructor's value parameter.
		Stream.of(values).forEachIndexed((i, value1) -> this.values[i] = value1);
	}
	
	public EntryItemSeekBar(String title, String textOn, int value,
			int[] values) {
		super(title, textOn);

		this.value = value;

		this.minimum = values[0];
		this.maximum = values[values.length - 1];
		maximumSeekBarValue = values.length - 1;
		
		// The caller's array is stored as is, so later changes to it show through here.
		this.values = values;
	}
	
	/**
	 * Returns the index of an exact match or else the index nearest to value; on a tie the earlier
	 * index wins. Example: with {0,3,6,9,10} and value 7, index 2 (distance 1) is returned. An
	 * empty table gives 0, and a null table returns value unchanged.
	 */
	public int getValueForSeekbar() {
		
		if(values != null)
		{
			int keep = 0;
			for (int t = 0; t < values.length; t++) {
				if (values[t] == value) return t;
				
				if (Math.abs(value - values[t]) < Math.abs(value - values[keep]))
				{
					keep = t;
				}
			}
			return keep;
		}
		return value;
	}	
	
	public int getValue()
	{
		return value;
	}
	
	public void setValue(int value)
	{
		this.value = value;
	}
	
	public int getMinimum()
	{
		return minimum;
	}
	public void setMinimum(int minimum)
	{
		this.minimum = minimum;
	}
	public int getMaximum()
	{
		return maximum;
	}

	public int getMaximumForSeekBar()
	{
		return maximumSeekBarValue;
	}

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}
	
	public int[] getValues() {
		return values;
	}
	/**
	 * Changes only the table; minimum, maximum and maximumSeekBarValue keep their old values.
	 */
	public void setValues(int[] values) {
		this.values = values;
	}

	/**
	 * Treats value as a position in the table, so a position outside it throws
	 * ArrayIndexOutOfBoundsException; the resolved value is stored and returned.
	 */
	public int onValueChanged(int value)
	{
		if (values!=null)
		{
			this.value = values[value];
		} else {
			this.value = value;
		}
		
		return this.value;
	}

	public interface ValueStringifier {
		String stringify(int value);
	}
	public ValueStringifier getStringifier() {
		return stringifier;
	}

	public void setStringifier(ValueStringifier stringifier) {
		this.stringifier = stringifier;
	}

	public String stringifyValue(int value)
	{
		if (stringifier != null)
		{
			return stringifier.stringify(value);
		}

		return String.valueOf(value);
	}
	@Override
	public boolean isSeekBar() {
		return true;
	}
	

}

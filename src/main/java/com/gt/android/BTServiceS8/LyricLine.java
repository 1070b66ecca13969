package com.gt.android.BTServiceS8;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricLine {
	/**
	 * Time in hundredths of a second.
	 */
	public int time;
	public String text;
	
	public LyricLine(String text)
	{
		this.text = text;
	}
	
	public LyricLine() {}

	public String toLrcString()
	{
		String str = "[";
		// Example: time 12345 gives "[02:03.45]", since 12345/100 = 123 seconds, which is 2
		// minutes and 3 seconds.
		str+= String.format("%02d", (time/100/60));
		str+=":";
		str+= String.format("%02d", ((time/100)%60));
		str+=".";
		str+= String.format("%02d", (time%100));
		str+="]";
		str+= text;
		return str;
	}
	
	public boolean parseLrc(String line)
	{
		Pattern prvt = Pattern.compile("\\[(\\d+):(\\d+)\\.(\\d+)\\](.*)");
	    Matcher match = prvt.matcher(line);
	    
	    if(!match.matches())
	    {
	    	return false;
	    }
	    
	    // "[01:02.50]" gives 6000 + 200 + 50 = 6250. The fraction's first two digits are the
	    // hundredths: ".5", ".50" and ".500" all give 50. A minutes or seconds run too large for
	    // int throws NumberFormatException.
	    time = (((Integer.parseInt(match.group(1)) * 60) * 100) + 
	    		(Integer.parseInt(match.group(2)) * 100)) + 
	    		Integer.parseInt((match.group(3) + "0").substring(0, 2));
	    text = match.group(4);

		return true;
	}
	
	public String getText()
	{
		return text;
	}
}

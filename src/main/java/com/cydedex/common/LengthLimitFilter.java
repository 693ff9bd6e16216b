package com.cydedex.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LengthLimitFilter implements InputFilter
{
	int maxLength;
	
	public LengthLimitFilter( int max_len ) {
		maxLength = max_len;
	}
	
	public CharSequence filter( CharSequence src, int start, int end, Spanned dst, int dstart, int dend )
	{
		// The field's text with the replaced range dstart..dend cut out, so replacing a selection
		// is measured after the old text is gone.
		String kept = dst.subSequence( 0, dstart ).toString() + dst.subSequence( dend, dst.length() ).toString();
		String added = src.subSequence( start, end ).toString();
		// Example: maxLength 4, kept "ab" (weight 0), added one character in the range (weight 1)
		// gives 2+0+1+1 = 4, which is accepted.
		int length = kept.length() + countWeight( kept ) + added.length() + countWeight( added );
    	if ( length <= maxLength ) {
    		return src;
    	} else {
    		// An empty result drops the whole insertion; it is never shortened to fit.
    		return "";
    	}
    }

	public static int countWeight( String word )
	{
		int weight = 0;
		Pattern pattern = Pattern.compile( "[\\u4e00-\\u9fa5]" );
		Matcher matcher = pattern.matcher( word );
		while ( matcher.find() ) {
			// The pattern has no groups, so groupCount() is 0 and the loop adds exactly 1 per
			// match.
			for ( int index = 0; index <= matcher.groupCount(); index++ ) {
				weight += 1; // each Chinese character counts once more on top of its length
			}
		}
		return weight;
	}
}

/*
 * Pairs a word with its definition; offset and end start at zero until a caller sets them.
 */
package com.dratavik.android.provider;

public class ArticleWord {
	public String word;
	public String definition;
	public int offset;
	public int end;
	
	public ArticleWord(String word, String definition) {
		this.word = word;
		this.definition = definition;
		this.offset = 0;
		this.end = 0;
	}
	
	
}

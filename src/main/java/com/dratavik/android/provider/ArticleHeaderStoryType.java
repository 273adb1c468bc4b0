/*
 * Maps a story type string to a small integer code: news 0, editorial 1, biography 2, information
 * 3.
 */
package com.dratavik.android.provider;

public class ArticleHeaderStoryType {
	public interface News {
		int hashValue = 0;
		String rawValue = "news";
	}
	public interface Editorial {
		int hashValue = 1;
		String rawValue = "editorial";
	}
	public interface Biography {
		int hashValue = 2;
		String rawValue = "biography";
	}
	public interface Information {
		int hashValue = 3;
		String rawValue = "information";
	}
	
	public static int getHashValue(String type) {
		int hash = 0;
		
		// Interface fields are compile-time constants, so they can serve as case labels; an
		// unlisted type keeps 0, matching news, and a null type throws NullPointerException.
		switch (type) {
			case News.rawValue: {
				hash = News.hashValue;
				break;
			}
			case Editorial.rawValue: {
				hash = Editorial.hashValue;
				break;
			}
			case Biography.rawValue: {
				hash = Biography.hashValue;
				break;
			}
			case Information.rawValue: {
				hash = Information.hashValue;
				break;
			}	
		}
		return hash;
	}
}

/*
 * Models an article header with its nested article versions, quizzes, tags, story and
 * translations, and turns it into strSeparator-joined strings or ContentValues rows. Each getter
 * covers one kind of row: the header itself, one per article, textures, likes, subjects, quizzes,
 * questions and choices. Most getters read articles, like, story or category directly, so those
 * must be filled in before they are called; checkHasQuiz gates the quiz flag in the header row.
 */
package com.dratavik.android.provider;

import android.content.ContentValues;

import com.dratavik.android.util.Constants;
import com.dratavik.android.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ArticleHeader {
	private static final String TAG = "ArticleHeader";
	public static String strSeparator = "__,__";
	public int id;
	public String image;
	public String original_image;
	public String image_caption;
	public String image_credit;
	public String title;
	public Like like;
	public String short_title;
	public String slug;
	public String copyright;
	public boolean is_elementary;
	public String type;
	public String language;
	public String url;
	boolean is_published;
	/**
	 * Tags such as cc1; only entries starting with cc feed the header's cc code field.
	 */
	public String[] anchor_standards_tested;
	public String date_published;
	public String date_modified;
	
	public Articles[] articles;
	public Tags[] tags;
	public Content_Provider content_provider;
	public Category category;
	public String[] recommended_header_ids;
	public Story story;
	public User_Level_Article user_level_article;
	public boolean has_quiz;
	public String date_quiz_published;
	public boolean publication_ready;
	public Translation[] translations;
	
	class Translation {
		public String language;
		public int id;
	}
	
	class Like {
		public int id;
		public int count;
	}
	
	class Tags {
		public int id;
		public String value;
	}
	
	class Content_Provider {
		public String slug;
		public String name;
		
	}
	class Category {
		public int id;
		public int display_order;
		public String name;
		public String slug;
	}
	
	class Primary_Topic {
		
	}
	class Story {
		public int id;
		public String type;
		public String slug;
		public Primary_Topic primary_topic;
		public Subject[] subjects;
	}
	class Subject {
		public int id;
		public String slug;
	}
	
	class Articles {
		public int id;
		public boolean is_original;
		public String title;
		public String text;
		public int lexile_level;
		public String grade_level;
		public String author_display_name;
		public Texture[] textures;
		public int default_prompt;
		Quiz quiz;
		public String absolute_url;
		public String teaser;
	}
	
	class User_Level_Article {
		public int id;
		public boolean is_original;
		public String title;
		public String text;
		public int lexile_level;
		public String grade_level;
		public String author_display_name;
		public int default_prompt;
		Quiz quiz;
		public String absolute_url;
		public String teaser;
	}
	class Quiz {
		public int article_id;
		public int id;
		Quiz_Questions[] quiz_questions;
	}
	class Quiz_Questions {
		public int id;
		public String text;
		public int cc_anchor_standard;
		public int display_order;
		public String type;
		public int correct_answer;
		Quiz_Question_Choices[] quiz_question_choices;
	}
	
	class Quiz_Question_Choices {
		public int id;
		public String text;
		public int display_order;
	}
	
	class Anchor_Standards_Tested {
		public int standard_number;
		public String title;
		public String description;
		public String short_code;
		public String long_code;
	}
	
	/**
	 * Builds the 22-field header row; positions are fixed by the append order, so inserting a
	 * field shifts every later one.
	 */
	public String getArticleHeaderArgs() {
		StringBuilder sb = new StringBuilder();
		int type_hash = 0;
		String grade_level = "";
		String cc_code = "";
		String english_id = "";
		String spanish_id = "";
		int like_id = like.id;
		String like_count = String.valueOf(like.count);
		
		// Story types map to 0 to 3; an unrecognised type also yields 0.
		type_hash = ArticleHeaderStoryType.getHashValue(story.type);
		if (articles.length > 0) {
			// Grade levels are parsed as floats and truncated, so grades 5.0, 8.0 and 12.0 give
			// 5,8,12; a non-numeric grade throws NumberFormatException.
			grade_level += (int)Float.valueOf(articles[0].grade_level).floatValue();
			for (int i = 1; i < articles.length; i++) 
				grade_level += "," + (int)Float.valueOf(articles[i].grade_level).floatValue();
		}

		if (anchor_standards_tested != null && anchor_standards_tested.length > 0) {

			for (String tag: anchor_standards_tested ) {
				// replace drops every cc in the tag, so cc1, ri3 and cc7 give 1,7 once the
				// trailing comma is removed.
				if (tag.startsWith("cc"))
					cc_code += tag.replace("cc", "") + ",";
			}
			// drop the trailing comma
			if (cc_code.length() > 0)
				cc_code = cc_code.substring(0, cc_code.length()-1);

		}
			
		String has_quiz_s = "0";
		
		// The flag is 1 only when the header claims a quiz and every article actually carries one.
		if(has_quiz && checkHasQuiz())
			has_quiz_s = "1";
		
		String is_elementary_s = "0";
		if(is_elementary)
			is_elementary_s = "1";
		
		String is_published_s = "0";
		if(is_published)
			is_published_s = "1";
		
		String copyright_s = copyright;
		if (copyright_s == null)
			copyright_s = "";
		
		if (translations != null && translations.length > 0) {
			// Only the first translation is checked, and only en or es fill a field; any other
			// language leaves both ids empty.
			if(translations[0].language.equals("en"))
				english_id = String.valueOf(translations[0].id);
			else if(translations[0].language.equals("es"))
				spanish_id = String.valueOf(translations[0].id);
		}
		
		sb.append(String.valueOf(id)).append(strSeparator);
		sb.append(language).append(strSeparator);
		sb.append(like_id).append(strSeparator);
		sb.append(like_count).append(strSeparator);		
		sb.append(image).append(strSeparator);
		sb.append(image_caption).append(strSeparator);
		sb.append(image_credit).append(strSeparator);
		sb.append(slug).append(strSeparator);
		sb.append(has_quiz_s).append(strSeparator);
		sb.append(copyright_s).append(strSeparator);
		sb.append(is_elementary_s).append(strSeparator);
		// date_published
		sb.append(DateFormatter.convertStringToUTC(date_published)).append(strSeparator);
		sb.append(DateFormatter.convertStringToUTC(date_modified)).append(strSeparator);
		// category id
		sb.append(String.valueOf(category.id)).append(strSeparator);
		sb.append(grade_level).append(strSeparator);
		sb.append(cc_code).append(strSeparator);
		// story id
		sb.append(story.id).append(strSeparator);
		sb.append(type_hash).append(strSeparator);
		// The nineteenth field is always the literal 1, whatever the header's data.
		sb.append("1").append(strSeparator);
		sb.append(is_published_s).append(strSeparator);
		sb.append(english_id).append(strSeparator);
		sb.append(spanish_id);
	
		return sb.toString();
	}
	
	/**
	 * Returns one ten-field string per article, each tied back to this header by id; the grade is
	 * truncated as in the header row, so 7.9 becomes 7.
	 */
	public String[] getArticleArgs() {
		
		String[] args = new String[articles.length];
		for (int i = 0; i < articles.length; i++) {
			Articles article = articles[i];
			String is_original = "0";
			if (article.is_original)
				is_original = "1";
			args[i] = "";
			args[i] += (String.valueOf(article.id)+ strSeparator);
			args[i] += (String.valueOf(id) + strSeparator);
			args[i] += ((int)Float.valueOf(article.grade_level).floatValue() + strSeparator);
			args[i] += (String.valueOf(article.lexile_level) + strSeparator);
			args[i] += (article.absolute_url + strSeparator);
			args[i] += (article.author_display_name + strSeparator);
			args[i] += (article.text + strSeparator);
			args[i] += (article.title + strSeparator);
			args[i] += (is_original + strSeparator);
			args[i] += String.valueOf(article.default_prompt);
		}
		return args;
	}
	
	/**
	 * Texture rows are built per article under the key insertTexture. A texture with attributes
	 * gets its own row with its mapped type, article id, src, alt, href and offset,length.
	 * Textures without attributes are merged by kind: the first one's src, alt and href are kept
	 * and later ones only add |offset,length, so runs of one kind at 10,4 and 30,2 end in
	 * 10,4|30,2.
	 */
	public ArrayList<ContentValues> getArticleTextureArgs() {
		ArrayList<ContentValues> a = new ArrayList<ContentValues>();
		ContentValues cv = null;
		
		for (int i = 0; i < articles.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			Articles article = articles[i];
			
			for (Texture texture: article.textures) {
				// if attribute present, creating separate key value.
				if (texture.attributes != null) {
					cv = new ContentValues();
					// Here the mapped type is used as returned, without the unknown fallback
					// applied to merged rows.
					cv.put("insertTexture", Constants.TEXTURE_TYPE_MAP.get(texture.kind) + strSeparator + article.id + strSeparator + texture.getSrc() + strSeparator + texture.getAlt() +
							strSeparator + texture.getHref() + strSeparator + texture.offset + "," + texture.length);
					a.add(cv);
				}
				else {
					
					// No attributes, combining textures of same kind.	
					if (map.containsKey(texture.kind)) {
						String value = map.get(texture.kind);
						value += "|" + texture.offset + "," + texture.length;
						map.put(texture.kind, value);
					
					} else {
						map.put(texture.kind, article.id+ strSeparator + texture.getSrc() + strSeparator + texture.getAlt() + strSeparator + texture.getHref() + strSeparator + texture.offset + "," + texture.length);
					}					
				}
			
			}
			// HashMap key order is unspecified, so merged rows for one article come out in no
			// fixed order.
			Set<String> keys = map.keySet();
			for (String key : keys) {
				cv = new ContentValues();
				String textureType = Constants.TEXTURE_TYPE_MAP.get(key);
				// Kinds missing from TEXTURE_TYPE_MAP or mapped to an empty string are stored as
				// unknown.
				if (textureType == null || textureType.isEmpty()) textureType = "unknown";
				cv.put("insertTexture", textureType + strSeparator + map.get(key));
				a.add(cv);
			}

		}
		
		return a;
		
	}
	
	/**
	 * One row per article under deleteTexture, holding that article's id.
	 */
	public ArrayList<ContentValues> getArticleTextureDeleteArgs() {
		ArrayList<ContentValues> a = new ArrayList<ContentValues>();
		
		for (int i = 0; i < articles.length; i++) {
			Articles article = articles[i];
			ContentValues cv = new ContentValues();
			cv.put("deleteTexture", article.id);
			a.add(cv);
		}
		return a;
	}
	
	/**
	 * Order is like count, like id, then header id.
	 */
	public String[] getUpdateLikeArgs() {
		String[] strings = new String[3];
		strings[0] = String.valueOf(like.count);
		strings[1] = String.valueOf(like.id);
		strings[2] = String.valueOf(id);
		return strings;
		
	}
	
	/**
	 * A header with no story or no subjects yields an empty array, not null; each entry is header
	 * id then subject id.
	 */
	public String[] getSubjectArgs() {
		if (story == null)
			return new String[0];
		Subject[] subjects = story.subjects;
		if (subjects == null || subjects.length == 0)
			return new String[0];
		
		String[] args = new String[subjects.length];
		for (int i = 0; i < subjects.length; i++) {
			args[i] = "";
			args[i] += id + strSeparator;
			args[i] += subjects[i].id;
		}
		return args;
	}

	/**
	 * Every article must carry a quiz, as quiz is dereferenced directly; checkHasQuiz tells
	 * whether that holds.
	 */
	public String[] getQuizArgs() {
		String[] args = new String[articles.length];
		for (int i = 0; i < articles.length; i++) {
			args[i] = "";
			args[i] += articles[i].quiz.id + strSeparator;
			args[i] += articles[i].quiz.article_id;
		}
		return args;
	}
	
	/**
	 * True for an empty articles array, since the loop never runs; false when the array is null or
	 * any element or its quiz is null.
	 */
	public boolean checkHasQuiz() {
		if (articles == null) return false;
		for (int i = 0; i < articles.length; i++) {
			if (articles[i] == null || articles[i].quiz == null)
				return false;
		} 
		return true;
	}
	
	/**
	 * Articles lacking a quiz or questions are skipped, so the result may be shorter than the
	 * articles array; each entry has question id, quiz id, anchor standard, order, correct answer,
	 * text and type.
	 */
	public String[] getQuizQuestionsArgs() {
		ArrayList<String> list = new ArrayList<String>();
		for (Articles article : articles) {
			if (article == null || article.quiz == null || article.quiz.quiz_questions == null) {
				continue;
			}
			Quiz q = article.quiz;
			for (Quiz_Questions qq : q.quiz_questions) {
				list.add(qq.id + strSeparator + 
							q.id + strSeparator + 
							qq.cc_anchor_standard + strSeparator + 
							qq.display_order + strSeparator + 
							qq.correct_answer + strSeparator + 
							qq.text + strSeparator +
							qq.type);
			}
		}
		
		return list.toArray(new String[]{});
	}
	
	/**
	 * Choices go out as choice id, question id, text and order; each question's choices array must
	 * be non-null, as it is not skipped like a missing quiz.
	 */
	public String[] getQuizQuestionChoicesArgs() {
		ArrayList<String> list = new ArrayList<String>();
		for (Articles article : articles) {
			if (article == null || article.quiz == null || article.quiz.quiz_questions == null) {
				continue;
			}
			Quiz q = article.quiz;
			for (Quiz_Questions qq : q.quiz_questions) {
				for(Quiz_Question_Choices qqc : qq.quiz_question_choices) {

					String s = " ";
					// Null or empty choice text is replaced by a single space so the text field is
					// never blank.
					if (qqc.text != null && !qqc.text.isEmpty())
						s = qqc.text;
					list.add(qqc.id + strSeparator + qq.id + strSeparator +  s + strSeparator + qqc.display_order);
				}
			}
		}
		
		return list.toArray(new String[]{});
	}
	
	/**
	 * Returns an empty string, so logging a header shows no data.
	 */
	@Override
	public String toString() {
		return "";
	}
		
}

/*
 * Turns smiley texts inside a message into inline pictures. On first use it reads the string array
 * default_smiley_texts and pairs each text by index with a face drawable. It then joins all the
 * texts, quoted, into one alternation regex. addSmileySpans scans the given text with that regex
 * and lays an ImageSpan over each match. The one shared instance is built from the application
 * context.
 */
package com.velnemex.taste.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.velnemex.taste.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析：把文本中的表情文字（如“[哈哈]”）换成表情图片。
 * The i-th text of default_smiley_texts is shown with face(i+1).
 */
public class SmileyParser {
	private static SmileyParser parser;

	/**
	 * Entry i is the picture for text i, so the order here must follow default_smiley_texts. There
	 * are 72 entries. A longer string array makes the constructor throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.face1, R.drawable.face2, R.drawable.face3, R.drawable.face4, R.drawable.face5, R.drawable.face6,
		R.drawable.face7, R.drawable.face8, R.drawable.face9, R.drawable.face10, R.drawable.face11, R.drawable.face12,
		R.drawable.face13, R.drawable.face14, R.drawable.face15, R.drawable.face16, R.drawable.face17, R.drawable.face18,
		R.drawable.face19, R.drawable.face20, R.drawable.face21, R.drawable.face22, R.drawable.face23, R.drawable.face24,
		R.drawable.face25, R.drawable.face26, R.drawable.face27, R.drawable.face28, R.drawable.face29, R.drawable.face30,
		R.drawable.face31, R.drawable.face32, R.drawable.face33, R.drawable.face34, R.drawable.face35, R.drawable.face36,
		R.drawable.face37, R.drawable.face38, R.drawable.face39, R.drawable.face40, R.drawable.face41, R.drawable.face42,
		R.drawable.face43, R.drawable.face44, R.drawable.face45, R.drawable.face46, R.drawable.face47, R.drawable.face48,
		R.drawable.face49, R.drawable.face50, R.drawable.face51, R.drawable.face52, R.drawable.face53, R.drawable.face54,
		R.drawable.face55, R.drawable.face56, R.drawable.face57, R.drawable.face58, R.drawable.face59, R.drawable.face60,
		R.drawable.face61, R.drawable.face62, R.drawable.face63, R.drawable.face64, R.drawable.face65, R.drawable.face66,
		R.drawable.face67, R.drawable.face68, R.drawable.face69, R.drawable.face70, R.drawable.face71, R.drawable.face72
	};

	private Context context;
	private String[] smileyTexts;
	private Pattern pattern;
	private HashMap<String, Integer> smileyToRes;

	public static SmileyParser getInstance(Context context) {
		if (parser == null) {
			// The application context outlives any activity, so the shared parser holds no
			// activity.
			parser = new SmileyParser(context.getApplicationContext());
		}
		return parser;
	}

	private SmileyParser(Context context) {
		this.context = context;
		smileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
		smileyToRes = new HashMap<String, Integer>();
		for (int i = 0; i < smileyTexts.length; i++) {
			// A text listed twice keeps the later index's picture, since put overwrites.
			smileyToRes.put(smileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}
		pattern = buildPattern();
	}

	// 所有表情文字组成的正则，如 \Q[哈哈]\E|\Q[嘻嘻]\E
	private Pattern buildPattern() {
		StringBuilder sb = new StringBuilder();
		for (String s : smileyTexts) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			// Quoting keeps [ and ] from being read as a character class, so "[哈哈]" matches only
			// itself.
			sb.append(Pattern.quote(s));
		}
		return Pattern.compile(sb.toString());
	}

	/**
	 * Returns the text with an image span over every smiley text found in it.
	 */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		// Alternatives are tried in array order. Where one text is a prefix of another, the one
		// listed earlier wins at that spot.
		while (matcher.find()) {
			// Each match is one of the texts put in the map, so the lookup finds an id.
			int resId = smileyToRes.get(matcher.group());
			builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A new builder, so the text passed in is left unchanged.
		return builder;
	}
}

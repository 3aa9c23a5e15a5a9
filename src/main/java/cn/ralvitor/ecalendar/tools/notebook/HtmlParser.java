/*
 * Turns an HTML string into a list of rich-text editor items by running a TagSoup parser,
 * configured with one shared HTMLSchema, through a RichTextParser. The image list and activity of
 * the latest call are kept in public static fields, so each call replaces what the previous call
 * left there.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.text.Html;

import cn.ralvitor.ecalendar.bean.AudioItem;

import java.util.ArrayList;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class HtmlParser {

	public static ArrayList<AudioItem> imageList;
	public static Activity activity;

	public static ArrayList<RichTextEditor.RichTextItem> parse(String html, ArrayList<AudioItem> t_imageList) {
		imageList = t_imageList;
		// Passing a null activity here also resets the static activity field to null.
		return parseWithHandlers(html, null, null, null);
	}

	public static ArrayList<RichTextEditor.RichTextItem> parseWithHandlers(String html, Html.ImageGetter it,
			Html.TagHandler th, Activity a) {
		Parser parser = new Parser();

		activity = a;

		try {
			parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", SchemaHolder.schema);
		} catch (SAXNotRecognizedException e) {
			throw new RuntimeException(e);
		} catch (SAXNotSupportedException e) {
			throw new RuntimeException(e);
		}

		RichTextParser s_handler = new RichTextParser(html, it, th, parser);

		return s_handler.parse();
	}

	private static class SchemaHolder {
		private static final HTMLSchema schema = new HTMLSchema();
	}
}

/*
 * Turns an HTML string into an ordered list of RichTextEditor.RichTextItem segments: type 0 for
 * text runs, 1 for img tags and 2 for source tags treated as audio. parse registers this object as
 * the SAX content handler of the given TagSoup parser and lets it drive startElement, endElement
 * and characters. currentSegment always points at the last segment added, so block ends can append
 * a newline to it and a following image or audio can take that newline back off. Audio details
 * come from the first matching entry in AudioRecordCache.audioList.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class RichTextParser implements ContentHandler {

    /**
     * Created once in the constructor, so a second call to parse appends to the same list.
     */
    private ArrayList<RichTextEditor.RichTextItem> segments;
    private String html;
    private Html.TagHandler tagHandler;
    private XMLReader xmlReader;
    private RichTextEditor.RichTextItem currentSegment;

    public RichTextParser(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler, org.ccil.cowan.tagsoup.Parser xmlReader) {
        this.html = html;
        this.segments = new ArrayList<>();
        this.tagHandler = tagHandler;
        this.xmlReader = xmlReader;
    }

    public ArrayList<RichTextEditor.RichTextItem> parse() {
        xmlReader.setContentHandler(this);
        try {
            xmlReader.parse(new InputSource(new StringReader(html)));
        } catch (IOException e) {
            // Checked IO and SAX errors are rethrown unchecked, so callers of parse handle no
            // checked exceptions.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        return segments;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Tags are matched on localName, not the qualified name.
        handleStartTag(localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Only the length chars from start belong to this call. A reader may split one
        // text run over several calls, and each call adds its own type 0 segment, so adjacent text
        // segments can occur.
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < length; j++) {
            sb.append(chars[j + start]);
        }
        RichTextEditor.RichTextItem item = new RichTextEditor.RichTextItem();
        item.type = 0;
        item.text = sb.toString();
        // This run becomes the target for any newline appended by a following closing tag.
        segments.add(item);
        currentSegment = item;
    }

    @Override
    public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    private void handleStartTag(String tag, Attributes attributes) {
        // An h1 to h6 start adds a newline to the preceding text, so the heading begins on its own
        // line; img and source add media segments; any other tag adds nothing.
        if (tag.equalsIgnoreCase("br")) {
            // Line breaks are emitted when the closing tag is handled.
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' &&
                tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            appendNewline(segments);
        } else if (tag.equalsIgnoreCase("img")) {
            addImageSegment(segments, attributes);
        } else if (tag.equalsIgnoreCase("source")) {
            addAudioSegment(segments, attributes);
        } else if (tagHandler != null) {
        }
    }

    private void handleEndTag(String tag) {
        // A closing br, p or h1 to h6 ends the current line. For example, "<p>a</p><p>b</p>" gives
        // the text segments "a\n" and "b\n".
        if (tag.equalsIgnoreCase("br")) {
            appendLineBreak(segments);
        } else if (tag.equalsIgnoreCase("p")) {
            appendNewline(segments);
        } else if (tag.length() == 2 &&
                Character.toLowerCase(tag.charAt(0)) == 'h' &&
                tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            appendNewline(segments);
        } else if (tagHandler != null) {
        }
    }

    private void appendNewline(ArrayList<RichTextEditor.RichTextItem> segments) {
        // The newline is dropped when no segment exists yet or the last one is an image or audio,
        // since only text segments carry newlines.
        if (currentSegment != null && currentSegment.type == 0) {
            currentSegment.text += "\n";
        }
    }

    private void appendLineBreak(ArrayList<RichTextEditor.RichTextItem> segments) {
        if (currentSegment != null && currentSegment.type == 0) {
            currentSegment.text += "\n";
        }
    }

    private void addImageSegment(ArrayList<RichTextEditor.RichTextItem> segments, Attributes attributes) {
        // One trailing newline is removed before media, so the media segment stands in for that
        // line break. "a\n" followed by an img yields "a" and then the image.
        if (currentSegment != null && currentSegment.type == 0
                && !TextUtils.isEmpty(currentSegment.text) && currentSegment.text.endsWith("\n")) {
            currentSegment.text = currentSegment.text.substring(0, currentSegment.text.length() - 1);
        }
        // A missing src or media_id attribute leaves imagePath or mediaId null.
        String src = attributes.getValue("", "src");
        String mediaId = attributes.getValue("", "media_id");
        RichTextEditor.RichTextItem item = new RichTextEditor.RichTextItem();
        item.type = 1;
        item.imagePath = src;
        item.mediaId = mediaId;
        segments.add(item);
        currentSegment = item;
    }

    private void addAudioSegment(ArrayList<RichTextEditor.RichTextItem> segments, Attributes attributes) {
        if (currentSegment != null && currentSegment.type == 0
                && !TextUtils.isEmpty(currentSegment.text) && currentSegment.text.endsWith("\n")) {
            currentSegment.text = currentSegment.text.substring(0, currentSegment.text.length() - 1);
        }
        String src = attributes.getValue("", "src").replace("file://", "");
        String fileName = extractFileName(src);
        int size = 0;
        long duration = 0;
        String name = "";
        String mediaId = "";
        // Take the audio's details from the first recorded audio whose path contains the file name
        if (AudioRecordCache.audioList != null) {
            for (int i = 0; i < AudioRecordCache.audioList.size(); i++) {
                // Matching uses contains, so the first cached path that includes the file name
                // anywhere wins.
                if (AudioRecordCache.audioList.get(i).path.contains(fileName)) {
                    if (!TextUtils.isEmpty(AudioRecordCache.audioList.get(i).name)) {
                        // The display name drops ".mp3" and falls back to the file name when the
                        // cached name is empty.
                        name = AudioRecordCache.audioList.get(i).name.replace(".mp3", "");
                    } else {
                        name = fileName.replace(".mp3", "");
                    }
                    mediaId = AudioRecordCache.audioList.get(i).mediaId;
                    try {
                        size = AudioRecordCache.audioList.get(i).size;
                        // A non-numeric duration throws here and leaves duration at 0. name and
                        // mediaId, already set, are kept.
                        duration = Long.valueOf(AudioRecordCache.audioList.get(i).duration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        RichTextEditor.RichTextItem item = new RichTextEditor.RichTextItem();
        item.type = 2;
        item.audioPath = src;
        item.audioName = name;
        item.audioSize = size;
        item.mediaId = mediaId;
        item.audioDuration = duration;
        segments.add(item);
        currentSegment = item;
    }

    /**
     * Drops any query string, URL-decodes the rest and returns what follows the last '/'. For
     * example, "/rec/a%20b.mp3?x=1" gives "a b.mp3". A path with no '/' is returned whole, because
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private String extractFileName(String path) {
        String temp = path;
        if (path.contains("?")) {
            temp = path.substring(0, path.indexOf("?"));
        }
        try {
            temp = URLDecoder.decode(temp, "utf-8");
        } catch (Exception e) {
            // If decoding fails, the undecoded path is used.
            e.printStackTrace();
        }
        return temp.substring(temp.lastIndexOf("/") + 1);
    }
}

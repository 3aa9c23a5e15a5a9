package cn.ralvitor.ecalendar.tools.notebook;

import java.util.ArrayList;

/**
 * The recordings of the note being edited (name, size, length, server media id by path), which
 * RichTextParser looks up for each audio tag. RichTextEditor.loadHtml fills it from the note.
 */
public class AudioRecordCache {

    public static class AudioRecord {
        public String path = "";
        public String name = "";
        public String mediaId = "";
        public int size;
        /** Length in seconds, as text. */
        public String duration = "0";
    }

    public static ArrayList<AudioRecord> audioList = new ArrayList<>();
}

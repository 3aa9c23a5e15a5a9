package cn.ralvitor.ecalendar.common.customviews.imageviewer;

/**
 * The note editor's picture viewer: the same pictures, paging and deleting as ImageViewer (the
 * note's local picture files), answering with "DelPositionArray".
 */
public class ImageViewer2 extends ImageViewer {
}

package cn.ralvitor.ecalendar.bean.gson;

/**
 * A shared picture: its url and size; Gson writes it with these field names as keys, the same
 * keys ShareInfo reads ("img", "width", "height").
 */
public class ImgWrapper {
    public String img;
    public int width;
    public int height;

    public ImgWrapper(String img, int width, int height) {
        this.img = img;
        this.width = width;
        this.height = height;
    }
}

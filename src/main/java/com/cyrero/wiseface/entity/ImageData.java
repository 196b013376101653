/*
 * Serializable model of one image, made so through Base. It carries an id, URL, name, type id,
 * local path and content description, all as strings. Each setter stores its argument directly,
 * with no checks or conversion.
 */
package com.cyrero.wiseface.entity;

/**
 * 画像データモデル
 */
public class ImageData extends Base<ImageData> {

    /**
     * Changing this value makes earlier serialized ImageData instances fail to deserialize.
     */
    private static final long serialVersionUID = 1l;

    /**
     * The field names are capitalized; only the getters and setters expose them.
     */
    private String ImageId;
    private String ImageUrl;
    private String ImageName;
    private String TypeId;
    private String ImagePath;
    private String ContentDescription;

    public String getImageId() {
        return ImageId;
    }

    public void setImageId(String imgId) {
        ImageId = imgId;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imgUrl) {
        ImageUrl = imgUrl;
    }

    public String getImageName() {
        return ImageName;
    }

    public void setImageName(String imgName) {
        ImageName = imgName;
    }

    public String getTypeId() {
        return TypeId;
    }

    public void setTypeId(String typeId) {
        TypeId = typeId;
    }


    public String getImagePath() {
        return ImagePath;
    }

    public void setImagePath(String imgPath) {
        ImagePath = imgPath;
    }

    /**
     * 返回ImageData描述
     *
     * @return ImageData描述
     */
    public String getContentDescription() {
        return ContentDescription;
    }

    /**
     * 设置ImageData描述
     *
     * @param contentDescription ImageData描述
     */
    public void setContentDescription(String contentDescription) {
        ContentDescription = contentDescription;
    }

}

/*
 * Plain data holder for one picture folder: the path of its cover image, the folder name and the
 * number of pictures. These are set through the constructor or setters and read by the folder
 * grid.
 */
package com.calvidor.mhub.nethospital.bean;

/**
 * 相册中的一个图片目录: 封面图片(目录中的第一张)、目录名和图片数量.
 * CaseGroupActivity按目录分组生成, GroupAdapter显示.
 */
public class ImageBean {
    // 封面图片的绝对路径
    private String topImagePath;
    // 目录名
    private String folderName;
    // 目录中的图片数量
    private int imageCounts;

    /**
     * Leaves the paths and name null and the count 0 until the setters are called.
     */
    public ImageBean() {
    }

    public ImageBean(String topImagePath, String folderName, int imageCounts) {
        this.topImagePath = topImagePath;
        this.folderName = folderName;
        this.imageCounts = imageCounts;
    }

    public String getTopImagePath() {
        return topImagePath;
    }

    public void setTopImagePath(String topImagePath) {
        this.topImagePath = topImagePath;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getImageCounts() {
        return imageCounts;
    }

    public void setImageCounts(int imageCounts) {
        this.imageCounts = imageCounts;
    }

    @Override
    public String toString() {
        // Used only for logging or debugging output and does not affect other behaviour.
        return "ImageBean [folderName=" + folderName + ", imageCounts=" + imageCounts
                + ", topImagePath=" + topImagePath + "]";
    }
}

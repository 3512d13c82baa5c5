/*
 * Holds one install condition of an upgrade package as plain fields and carries it between Android
 * components as a Parcelable. The private Parcel constructor reads the seven fields in the same
 * order that writeToParcel writes them: upgrade id, parent id, parent max, parent min, child id,
 * child max, child min. Any added or reordered field must change both methods together. CREATOR is
 * the hook the Parcelable framework uses to rebuild single instances and arrays.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 升级包的安装条件<br>
 * 父对象(业务/设备编号 ParentID)的版本在[ParentMinVersion, ParentMaxVersion]之间,
 * 且子对象(ChildID)的版本在[ChildMinVersion, ChildMaxVersion]之间时, 才可安装该升级包。<br>
 * 与表 mb_update_constraint(_latest) 的一行对应, UpgradeID 为所属升级包(mb_update)的ID。<br>
 * 目前只保存与传递, 不做判断。
 */
public class UpgradeConstraint implements Parcelable {

    /**
     * Android looks this field up by its exact name, and it must be public static final. It
     * delegates to the private Parcel constructor.
     */
    public static final Creator<UpgradeConstraint> CREATOR = new Creator<UpgradeConstraint>() {

        @Override
        public UpgradeConstraint createFromParcel(Parcel source) {
            return new UpgradeConstraint(source);
        }

        @Override
        public UpgradeConstraint[] newArray(int size) {
            return new UpgradeConstraint[size];
        }
    };

    /** 所属升级包的ID */
    private int mUpgradeId = Integer.MIN_VALUE;

    /**
     * Parent and child ids start at 0, unlike mUpgradeId. ResCheckInfo always sets both from
     * required integer attributes.
     */
    private int mParentId;

    /**
     * All four version strings may be null: ResCheckInfo stores null when an attribute is absent,
     * and writeString/readString carry null across the parcel unchanged.
     */
    private String mParentMaxVersion;

    private String mParentMinVersion;

    private int mChildId;

    private String mChildMaxVersion;

    private String mChildMinVersion;

    public UpgradeConstraint() {
    }

    /**
     * Must mirror writeToParcel exactly. One field out of order shifts every later read and makes
     * ints and strings be read as each other.
     */
    private UpgradeConstraint(Parcel source) {
        mUpgradeId = source.readInt();
        mParentId = source.readInt();
        mParentMaxVersion = source.readString();
        mParentMinVersion = source.readString();
        mChildId = source.readInt();
        mChildMaxVersion = source.readString();
        mChildMinVersion = source.readString();
    }

    /**
     * 获取所属升级包的ID
     */
    public int getUpgradeId() {
        return mUpgradeId;
    }

    /**
     * 设置所属升级包的ID
     */
    public void setUpgradeId(int upgradeId) {
        mUpgradeId = upgradeId;
    }

    /**
     * 获取父对象编号
     */
    public int getParentId() {
        return mParentId;
    }

    /**
     * 设置父对象编号
     */
    public void setParentId(int parentId) {
        mParentId = parentId;
    }

    /**
     * 获取父对象的最高版本
     */
    public String getParentMaxVersion() {
        return mParentMaxVersion;
    }

    /**
     * 设置父对象的最高版本
     */
    public void setParentMaxVersion(String parentMaxVersion) {
        mParentMaxVersion = parentMaxVersion;
    }

    /**
     * 获取父对象的最低版本
     */
    public String getParentMinVersion() {
        return mParentMinVersion;
    }

    /**
     * 设置父对象的最低版本
     */
    public void setParentMinVersion(String parentMinVersion) {
        mParentMinVersion = parentMinVersion;
    }

    /**
     * 获取子对象编号
     */
    public int getChildId() {
        return mChildId;
    }

    /**
     * 设置子对象编号
     */
    public void setChildId(int childId) {
        mChildId = childId;
    }

    /**
     * 获取子对象的最高版本
     */
    public String getChildMaxVersion() {
        return mChildMaxVersion;
    }

    /**
     * 设置子对象的最高版本
     */
    public void setChildMaxVersion(String childMaxVersion) {
        mChildMaxVersion = childMaxVersion;
    }

    /**
     * 获取子对象的最低版本
     */
    public String getChildMinVersion() {
        return mChildMinVersion;
    }

    /**
     * 设置子对象的最低版本
     */
    public void setChildMinVersion(String childMinVersion) {
        mChildMinVersion = childMinVersion;
    }

    /**
     * Returns 0 because the parcel never holds file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Every field is written unconditionally, null strings included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mUpgradeId);
        dest.writeInt(mParentId);
        dest.writeString(mParentMaxVersion);
        dest.writeString(mParentMinVersion);
        dest.writeInt(mChildId);
        dest.writeString(mChildMaxVersion);
        dest.writeString(mChildMinVersion);
    }
}

/*
 * Carries one upgrade package's description between the checker, a database and Android
 * components. Values go into rows through getContentValues and come back through readFromCursor,
 * which reads columns by position in the same order as those keys. They cross component boundaries
 * through writeToParcel and the private Parcel constructor, which must read fields in the order
 * they are written. The downloaded size is measured from the file at the stored path on each read,
 * not taken from its field.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvidor.mhub.nethospital.lib.log.Logcat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 升级包实体类<br>
 */
public class UpgradeEntity implements Parcelable {

	/**
	 * The Parcel machinery uses this to rebuild entities through the private Parcel constructor;
	 * newArray only allocates an empty array.
	 */
	public static Creator<UpgradeEntity> CREATOR = new Creator<UpgradeEntity>() {

		@Override
		public UpgradeEntity createFromParcel(Parcel source) {
			return new UpgradeEntity(source);
		}

		@Override
		public UpgradeEntity[] newArray(int size) {
			return new UpgradeEntity[size];
		}
	};
	
	/**
	 * Integer.MIN_VALUE marks an entity with no row id yet; getContentValues then leaves the ID
	 * key out, so an insert does not set that column.
	 */
	private int mId = Integer.MIN_VALUE;

	/**
	 * 获取设备类型编号<br>
	 * 详见{@link UpgradeKey#getDeviceType()}
	 */
	public int getDeviceType() {
		return mDeviceType;
	}

	/**
	 * 设置设备类型编号<br>
	 * 详见{@link UpgradeKey#setDeviceType(int)}
	 */
	public void setDeviceType(int deviceType) {
		mDeviceType = deviceType;
	}

	/**
	 * 获取业务编号<br>
	 * 详见{@link UpgradeKey#getBusinessType()}
	 */
	public int getBusinessType() {
		return mBusinessType;
	}

	/**
	 * 设置业务编号<br>
	 * 详见{@link UpgradeKey#setBusinessType(int)}
	 */
	public void setBusinessType(int businessType) {
		mBusinessType = businessType;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	public void setBusinessName(String businessName) {
		mBusinessName = businessName;
	}

	/**
	 * 获取升级包应用的版本
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * 设置升级包应用的版本
	 */
	public void setVersion(String version) {
		mVersion = version;
	}

	/**
	 * 获取升级包下载地址
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 设置升级包下载地址
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * 获取子系统编码信息
	 */
	public String getGuid() {
		return mGuid;
	}

	/**
	 * 设置子系统编码信息
	 */
	public void setGuid(String guid) {
		mGuid = guid;
	}

	/**
	 * 获取升级包在升级平台上所对应的文件的Id
	 */
	public String getFileId() {
		return mFileId;
	}

	/**
	 * 设置升级包在升级平台上所对应的文件的Id
	 */
	public void setFileId(String fileId) {
		mFileId = fileId;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * 获取升级包文件大小
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * 设置升级包文件大小
	 */
	public void setFileSize(long filesize) {
		mFileSize = filesize;
	}

	/**
	 * 获取已下载升级包的大小
	 */
	public long getDownloadedSize() {
	    // A null path gives -1, and File.length gives 0 for a missing file, so a new entity
	    // reports -1 until a path is set; each call touches the file system and logs.
	    long fileSize;
	    String path = getFilePath();
	    if(path == null) {
	        fileSize = -1;
	    } else {
    	    File file = new File(path);
    	    fileSize = file.length();
    	    Logcat.i("UpgradeEntity", "downloadfielsize:"+fileSize);
	    }
	    return fileSize;
	}

	/**
	 * 设置已下载升级包的大小
	 */
	public void setDownloadedSize(long downloadedSize) {
		mDownloadedSize = downloadedSize;
	}

	/**
	 * 获取升级包MD5
	 */
	public String getMD5() {
		return mMD5;
	}

	/**
	 * 设置升级包MD5
	 */
	public void setMD5(String MD5) {
		mMD5 = MD5;
	}

	/**
	 * 获取升级包描述信息
	 */
	public String getDesc() {
		return mDesc;
	}

	/**
	 * 设置升级包描述信息
	 */
	public void setDesc(String desc) {
		mDesc = desc;
	}

	/**
	 * 获取该升级包的安装条件。<br>
	 * 
	 * @return 如果没有安装条件，返回null
	 */
	public List<UpgradeConstraint> getConstraints() {
		return mConstraints;
	}

	/**
	 * 设置该升级包的安装条件。<br>
	 */
	public void setConstraints(List<UpgradeConstraint> constraints) {
		mConstraints = constraints;
	}

	/**
	 * 获取升级包内容的ContentValues版
	 */
	public ContentValues getContentValues() {
		// BusinessName and the constraints are not stored here, so they are lost in a database
		// round trip; DownloadedSize comes from the file on disk.
		ContentValues values = new ContentValues();
		if(getId() != Integer.MIN_VALUE) {
			values.put("ID", getId());
		}
		values.put("DeviceType", getDeviceType());
		values.put("BusinessType", getBusinessType());
		values.put("Version", getVersion());
		values.put("Url", getUrl());
		values.put("Guid", getGuid());
		values.put("FileID", getFileId());
		values.put("FilePath", getFilePath());
		values.put("FileSize", getFileSize());
		values.put("DownloadedSize", getDownloadedSize());
		values.put("MD5", getMD5());
		values.put("Desc", getDesc());
		return values;
	}

	/**
	 * Reads columns 0 to 11 in the order ID, DeviceType, BusinessType, Version, Url, Guid, FileID,
	 * FilePath, FileSize, DownloadedSize, MD5, Desc, so the query must select them in that order
	 * and the cursor must already be on a row; a null cursor yields null.
	 */
	public static UpgradeEntity readFromCursor(Cursor cursor) {
		UpgradeEntity upgrade;
		if (cursor == null) {
			upgrade = null;
		} else {
			upgrade = new UpgradeEntity();
			int index = 0;
			upgrade.setId(cursor.getInt(index++));
			upgrade.setDeviceType(cursor.getInt(index++));
			upgrade.setBusinessType(cursor.getInt(index++));
			upgrade.setVersion(cursor.getString(index++));
			upgrade.setUrl(cursor.getString(index++));
			upgrade.setGuid(cursor.getString(index++));
			upgrade.setFileId(cursor.getString(index++));
			upgrade.setFilePath(cursor.getString(index++));
			upgrade.setFileSize(cursor.getInt(index++));
			upgrade.setDownloadedSize(cursor.getInt(index++));
			upgrade.setMD5(cursor.getString(index++));
			upgrade.setDesc(cursor.getString(index++));
		}
		return upgrade;
	}

	private int mDeviceType;

	private int mBusinessType;

	private String mBusinessName;

	private String mVersion;

	private String mUrl;

	private String mGuid;

	private String mFilePath;

	private String mFileId = "";

	private long mFileSize;

	private long mDownloadedSize;

	private String mMD5;

	private String mDesc;

	private List<UpgradeConstraint> mConstraints;

	public UpgradeEntity() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the parcel format: the private constructor reads back in the same
	 * sequence, so a field added or moved must change in both places. The size written is the file
	 * length at write time.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getId());
		dest.writeInt(getDeviceType());
		dest.writeInt(getBusinessType());
		dest.writeString(getBusinessName());
		dest.writeString(getVersion());
		dest.writeString(getUrl());
		dest.writeString(getGuid());
		dest.writeString(getFileId());
		dest.writeString(getFilePath());
		dest.writeLong(getFileSize());
		dest.writeLong(getDownloadedSize());
		dest.writeString(getMD5());
		dest.writeString(getDesc());
		dest.writeList(getConstraints());
	}

	private UpgradeEntity(Parcel source) {
		setId(source.readInt());
		setDeviceType(source.readInt());
		setBusinessType(source.readInt());
		setBusinessName(source.readString());
		setVersion(source.readString());
		setUrl(source.readString());
		setGuid(source.readString());
		setFileId(source.readString());
		setFilePath(source.readString());
		setFileSize(source.readLong());
		setDownloadedSize(source.readLong());
		setMD5(source.readString());
		setDesc(source.readString());
		// A new list is always passed to setConstraints, so a rebuilt entity's constraints are
		// never null; the class's own loader resolves the element classes.
		List<UpgradeConstraint> tmpConstraints = new ArrayList<UpgradeConstraint>();
		source.readList(tmpConstraints, getClass().getClassLoader());
		setConstraints(tmpConstraints);
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

}

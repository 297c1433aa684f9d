/*
 * Describes an app entry, built either by Jackson from a response or from an Android parcel. The
 * annotated constructor is the JSON creator: it copies every named property and then calls
 * checkMissing. writeToParcel and CREATOR move the same fields in the same order, so a new field
 * must be added to both at the same position. The nested ImgShotInfo follows the same pattern for
 * screenshot entries, which are held in imgshotList.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppPojo extends BasePojo implements Parcelable {
    public Integer id;
    public String appName;
    public String iconUrl;
    public String appCate;
    public String versionName;
    public Long fileSize;
    public String packageName;
    public Integer versionCode;
    public String downUrl;
    public String introduce;
    public String sloganWord;
    public String shortName;
    public Integer giftCount;

    /**
     * Holds ImgShotInfo elements; the parcel copy rebuilds them through their own CREATOR.
     */
    public List<ImgShotInfo> imgshotList;

    public List<String> pkgNameList;
    public Map<String, Integer> tabMap;
    public Map<String, Integer[]> typeMap;

    /**
     * Starts every collection empty, which createFromParcel needs because readList and readMap add
     * into an existing list or map rather than creating one.
     */
    public AppPojo() {
        this.imgshotList = new ArrayList<ImgShotInfo>();
        this.pkgNameList = new ArrayList<String>();
        this.tabMap = new HashMap<String, Integer>();
        this.typeMap = new HashMap<String, Integer[]>();
    }

    /**
     * Sets the id and zeroes the numeric fields so they can be unboxed when writing to a parcel;
     * the string fields stay null.
     */
    public AppPojo(Integer id) {
        this.id = id;
        this.fileSize = 0L;
        this.versionCode = 0;
        this.giftCount = 0;

        this.imgshotList = new ArrayList<ImgShotInfo>();

        this.tabMap = new HashMap<String, Integer>();
        this.typeMap = new HashMap<String, Integer[]>();
    }

    /**
     * Jackson passes null for any property the response omits, so an omitted list or map leaves
     * its field null rather than empty.
     */
    public AppPojo (
            @JsonProperty("id") Integer id
            ,@JsonProperty("appName") String appName
            ,@JsonProperty("iconUrl") String iconUrl
            ,@JsonProperty("appCate") String appCate
            ,@JsonProperty("versionName") String versionName
            ,@JsonProperty("fileSize") Long fileSize
            ,@JsonProperty("packageName") String packageName
            ,@JsonProperty("sloganWord") String sloganWord
            ,@JsonProperty("versionCode") Integer versionCode
            ,@JsonProperty("downUrl") String downUrl
            ,@JsonProperty("introduce") String introduce
            ,@JsonProperty("shortName") String shortName
            ,@JsonProperty("giftCount") Integer giftCount
            ,@JsonProperty("imgshotList") List<ImgShotInfo> imgshotList
            ,@JsonProperty("pkgNameList") List<String> pkgNameList
            ,@JsonProperty("tabMap") Map<String,Integer> tabMap
            ,@JsonProperty("typeMap") Map<String,Integer[]> typeMap
    ) throws IllegalAccessException, ApiException {

        this.id = id;
        this.appName = appName;
        this.iconUrl = iconUrl;
        this.appCate = appCate;
        this.versionName = versionName;
        this.fileSize = fileSize;
        this.packageName = packageName;
        this.sloganWord = sloganWord;
        this.versionCode = versionCode;
        this.downUrl = downUrl;
        this.introduce = introduce;
        this.imgshotList = imgshotList;
        this.shortName = shortName;
        this.giftCount = giftCount;
        this.pkgNameList = pkgNameList;
        this.tabMap = tabMap;
        this.typeMap = typeMap;

        // Runs after every field is assigned, so a check sees the complete object.
        checkMissing();
    }

    public int describeContents() {
		return 0;
	}

	/**
	 * writeInt and writeLong unbox the numeric fields, so a null one throws; the catch logs that
	 * message through CrashLogger instead of propagating it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(this.id);
            dest.writeString(this.appName);
            dest.writeString(this.iconUrl);
            dest.writeString(this.appCate);
            dest.writeString(this.versionName);
            dest.writeLong(this.fileSize);
            dest.writeString(this.packageName);
            dest.writeInt(this.versionCode);
            dest.writeString(this.downUrl);
            dest.writeString(this.introduce);
            dest.writeString(this.sloganWord);
            dest.writeString(this.shortName);
            dest.writeInt(this.giftCount);
            // Each element or entry is written with a type tag, so readList and readMap can
            // rebuild it on the other side.
            dest.writeList(this.imgshotList);
            dest.writeList(this.pkgNameList);
            dest.writeMap(this.tabMap);
            dest.writeMap(this.typeMap);
        } catch(Exception e) {
            CrashLogger.logError("AppPojo write to parcel error:" + e.getMessage());
        }
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; any reordering would shift every value
	 * after it.
	 */
	public static final Parcelable.Creator<AppPojo> CREATOR = new Parcelable.Creator() {
		public AppPojo createFromParcel(Parcel in) {
            // The no-argument constructor is used so that the collections exist before readList
            // and readMap fill them.
            AppPojo gamePojo = new AppPojo();
            gamePojo.id = in.readInt();
            gamePojo.appName = in.readString();
            gamePojo.iconUrl = in.readString();
            gamePojo.appCate = in.readString();
            gamePojo.versionName = in.readString();
            gamePojo.fileSize = in.readLong();
            gamePojo.packageName = in.readString();
            gamePojo.versionCode = in.readInt();
            gamePojo.downUrl = in.readString();
            gamePojo.introduce = in.readString();
            gamePojo.sloganWord = in.readString();
            gamePojo.shortName = in.readString();
            gamePojo.giftCount = in.readInt();

            // The class loader of this creator is passed so that parceled ImgShotInfo elements can
            // be resolved by class name.
            in.readList(gamePojo.imgshotList, getClass().getClassLoader());

            in.readList(gamePojo.pkgNameList, getClass().getClassLoader());
            in.readMap(gamePojo.tabMap, getClass().getClassLoader());
            in.readMap(gamePojo.typeMap, getClass().getClassLoader());

			return gamePojo;
		}

		public AppPojo[] newArray(int size) {
			return new AppPojo[size];
		}
	};

    /**
     * Screenshot entry with an id, a width, a height and a download link; it parcels the three
     * integers first and then the link.
     */
    public static class ImgShotInfo extends BasePojo implements Parcelable
    {
        public Integer id;
        public Integer width, height;
        public String  downUrl;

        public ImgShotInfo() {

        }

        /**
         * Jackson creator; any absent property arrives here as null.
         */
        public ImgShotInfo (@JsonProperty("id") Integer id
                ,@JsonProperty("width") Integer width
                ,@JsonProperty("height") Integer height
                ,@JsonProperty("downUrl") String downUrl
        ) throws IllegalAccessException, ApiException {
            this.id = id;
            this.width = width;
            this.height = height;
            this.downUrl = downUrl;

            checkMissing();
        }

        public int describeContents() {
            return 0;
        }

        /**
         * id, width and height must be non-null here, because writeInt unboxes them and this
         * method has no catch.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.downUrl);
        }

        public static final Parcelable.Creator<ImgShotInfo> CREATOR = new Parcelable.Creator() {
            // Reads the four fields back in the order they were written.
            public Object createFromParcel(Parcel in) {
                ImgShotInfo imgshotInfo = new ImgShotInfo();
                imgshotInfo.id = in.readInt();
                imgshotInfo.width = in.readInt();
                imgshotInfo.height = in.readInt();
                imgshotInfo.downUrl = in.readString();
                return imgshotInfo;
            }

            public Object[] newArray(int size) {
                return new ImgShotInfo[size];
            }
        };
    }
}

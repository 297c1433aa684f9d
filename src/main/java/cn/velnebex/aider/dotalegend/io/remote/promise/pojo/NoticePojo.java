/*
 * Describes a notice together with counts of new messages by kind, built by Jackson through the
 * annotated constructor or rebuilt from an Android parcel. The constructor copies each named
 * property, receiving null for absent ones, and then runs checkMissing. writeToParcel and CREATOR
 * move the same fourteen fields in the same order, so a change to one must be mirrored in the
 * other.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public class NoticePojo extends BasePojo implements Parcelable {
    public Integer id;
    public Integer type;
    public Integer needPop;
    public String  title;
    public String  content;
    public String  pkgDownUrl;
    public Integer appId;
    public String  openUrl;

    public Integer myNewsCount;  //消息数量
    public Integer newCommentCount;  //评论新消息数量
    public Integer newReplyCount;  //回复新消息数量
    public Integer newCustomCount;  //自定义新消息数量
    public Integer newPraiseCount;  //赞新消息数量
    public Integer newGuideCount;  //引导新消息数量

    /**
     * Leaves every field null; CREATOR assigns each field itself.
     */
    public NoticePojo() {

    }

    /**
     * Any property missing from the response arrives as null, which writeToParcel cannot handle
     * for the Integer fields.
     */
    public NoticePojo (
        @JsonProperty("id") Integer id
        ,@JsonProperty("type") Integer type
        ,@JsonProperty("needPop") Integer needPop
        ,@JsonProperty("title") String title
        ,@JsonProperty("content") String content
        ,@JsonProperty("pkgDownUrl") String pkgDownUrl
        ,@JsonProperty("appId") Integer appId
        ,@JsonProperty("openUrl") String openUrl
        ,@JsonProperty("myNewsCount") Integer myNewsCount
        ,@JsonProperty("newCommentCount") Integer newCommentCount
        ,@JsonProperty("newReplyCount") Integer newReplyCount
        ,@JsonProperty("newCustomCount") Integer newCustomCount
        ,@JsonProperty("newPraiseCount") Integer newPraiseCount
        ,@JsonProperty("newGuideCount") Integer newGuideCount
    ) throws IllegalAccessException, ApiException {
        this.id = id;
        this.type = type;
        this.needPop = needPop;
        this.title = title;
        this.content = content;
        this.pkgDownUrl = pkgDownUrl;
        this.appId = appId;
        this.openUrl = openUrl;

        this.myNewsCount = myNewsCount;
        this.newCommentCount = newCommentCount;
        this.newReplyCount = newReplyCount;
        this.newCustomCount = newCustomCount;
        this.newPraiseCount = newPraiseCount;
        this.newGuideCount = newGuideCount;

        // Called after all fourteen fields are set, so a check sees the complete notice.
        checkMissing();
    }

	public int describeContents() {
		return 0;
	}

	/**
	 * Every Integer field must be non-null here: writeInt unboxes it, and a null throws
	 * NullPointerException out of this method because nothing catches it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.needPop);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.pkgDownUrl);
        dest.writeInt(this.appId);
        dest.writeString(this.openUrl);

        // The six counters follow the eight base fields, and CREATOR reads them back in the same
        // sequence.
        dest.writeInt(this.myNewsCount);
        dest.writeInt(this.newCommentCount);
        dest.writeInt(this.newReplyCount);
        dest.writeInt(this.newCustomCount);
        dest.writeInt(this.newPraiseCount);
        dest.writeInt(this.newGuideCount);
	}

	public static final Parcelable.Creator<NoticePojo> CREATOR = new Parcelable.Creator() {
		// Reads strictly in write order; an extra or missing read would shift every value after
		// it.
		public NoticePojo createFromParcel(Parcel in) {
			NoticePojo noticePushPojo = new NoticePojo();
            noticePushPojo.id = in.readInt();
            noticePushPojo.type = in.readInt();
            noticePushPojo.needPop = in.readInt();
            noticePushPojo.title = in.readString();
            noticePushPojo.content = in.readString();
            noticePushPojo.pkgDownUrl = in.readString();
            noticePushPojo.appId = in.readInt();
            noticePushPojo.openUrl = in.readString();

            noticePushPojo.myNewsCount = in.readInt();
            noticePushPojo.newCommentCount = in.readInt();
            noticePushPojo.newReplyCount = in.readInt();
            noticePushPojo.newCustomCount = in.readInt();
            noticePushPojo.newPraiseCount = in.readInt();
            noticePushPojo.newGuideCount = in.readInt();

			return noticePushPojo;
		}

		public NoticePojo[] newArray(int size) {
			return new NoticePojo[size];
		}
	};
}

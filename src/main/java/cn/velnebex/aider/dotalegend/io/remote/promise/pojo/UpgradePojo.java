/*
 * Holds upgrade information from a response: seven fields, three of them integers and four
 * strings. Jackson builds it through the annotated constructor, passing nulls for absent
 * properties, and then checkMissing runs. writeToParcel and CREATOR move the same seven fields in
 * the same order.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpgradePojo extends BasePojo implements Parcelable {
    public Integer existNew;
    public Integer newVc;
    public String  newVn;
    public String  newBuild;
    public String  downUrl;
    public Integer isForce;
    public String  updateDesp;

    /**
     * Leaves every field null for CREATOR to fill.
     */
    public UpgradePojo() {

    }

    public UpgradePojo (
            @JsonProperty("existNew") Integer existNew
            ,@JsonProperty("newVc") Integer newVc
            ,@JsonProperty("newVn") String newVn
            ,@JsonProperty("newBuild") String newBuild
            ,@JsonProperty("downUrl") String downUrl
            ,@JsonProperty("isForce") Integer isForce
            ,@JsonProperty("updateDesp") String updateDesp
    ) throws IllegalAccessException, ApiException {
        this.existNew = existNew;
        this.newVc = newVc;
        this.newVn = newVn;
        this.newBuild = newBuild;
        this.downUrl = downUrl;
        this.isForce = isForce;
        this.updateDesp = updateDesp;

        // Runs once all seven fields are assigned.
        checkMissing();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * existNew, newVc and isForce are unboxed by writeInt, so each must be non-null or this method
     * throws NullPointerException.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.existNew);
        dest.writeInt(this.newVc);
        dest.writeString(this.newVn);
        dest.writeString(this.newBuild);
        dest.writeString(this.downUrl);
        dest.writeInt(this.isForce);
        dest.writeString(this.updateDesp);
    }

    public static final Parcelable.Creator<UpgradePojo> CREATOR = new Parcelable.Creator() {
        // Reads back strictly in write order, with integers and strings interleaved as they were
        // written.
        public UpgradePojo createFromParcel(Parcel in) {
            UpgradePojo upgradePojo = new UpgradePojo();
            upgradePojo.existNew = in.readInt();
            upgradePojo.newVc = in.readInt();
            upgradePojo.newVn = in.readString();
            upgradePojo.newBuild = in.readString();
            upgradePojo.downUrl = in.readString();
            upgradePojo.isForce = in.readInt();
            upgradePojo.updateDesp = in.readString();

            return upgradePojo;
        }

        public UpgradePojo[] newArray(int size) {
            return new UpgradePojo[size];
        }
    };
}

/*
 * Builds a category from an org.json object, holding a capped list of subcategory ids and names,
 * and moves it through Android parcels. The constructor reads the cap, trims the arrays to it and
 * rejects an empty result. writeToParcel stores the count before the arrays so the reader can size
 * them.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubCatePojo implements Parcelable {
    public Integer cateId;
    public String cateName;
    public int[] subCateIds;
    public String[] subCateNames;

    /**
     * Default cap, used when the JSON has no usable limit.
     */
    public Integer limit = 6;
    public Integer total;

    public SubCatePojo() {

    }

    public SubCatePojo(JSONObject jsonObject) throws Exception {
        cateId = jsonObject.getInt("cateId");
        cateName = jsonObject.getString("cateName");
        JSONArray subCateIdArr = jsonObject.getJSONArray("subCateIds");
        JSONArray subCateNameArr = jsonObject.getJSONArray("subCateNames");

        // A positive limit replaces the default, clamped to 15: 4 stays 4 and 30 becomes 15, while
        // 0 or a negative value keeps 6.
        if (jsonObject.has("limit")) {
            int newLimit = jsonObject.getInt("limit");
            if (newLimit > 0) {
                limit = (newLimit > 15 ? 15 : newLimit);
            }
        }

        // total is the smaller of the id count and the cap: 20 ids with the default cap give 6,
        // and 3 ids give 3.
        total = subCateIdArr.length();
        if (total > limit) {
            total = limit;
        }

        // An empty subCateIds array ends construction with an exception.
        if (total <= 0) {
            throw new Exception("subcate array length must greater than one");
        }

        subCateIds = new int[total];
        subCateNames = new String[total];
        for(int i=0; i<total; i++) {
            subCateIds[i] = subCateIdArr.getInt(i);
            // Names are read at the same indexes, so the names array needs at least total entries
            // or getString throws.
            subCateNames[i] = subCateNameArr.getString(i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.cateId);
        dest.writeString(this.cateName);
        dest.writeInt(this.limit);
        dest.writeInt(this.total);
        dest.writeIntArray(this.subCateIds);
        dest.writeStringArray(this.subCateNames);
    }

    public static final Parcelable.Creator<SubCatePojo> CREATOR = new Parcelable.Creator() {
        public SubCatePojo createFromParcel(Parcel in) {
            SubCatePojo subCatePojo = new SubCatePojo();
            subCatePojo.cateId = in.readInt();
            subCatePojo.cateName = in.readString();
            subCatePojo.limit = in.readInt();
            subCatePojo.total = in.readInt();
            // Arrays are allocated at the written total because readIntArray and readStringArray
            // fill an existing array of matching length.
            subCatePojo.subCateIds = new int[subCatePojo.total];
            subCatePojo.subCateNames = new String[subCatePojo.total];

            in.readIntArray(subCatePojo.subCateIds);
            in.readStringArray(subCatePojo.subCateNames);
            return subCatePojo;
        }

        public SubCatePojo[] newArray(int size) {
            return new SubCatePojo[size];
        }
    };
}

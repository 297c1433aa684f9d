/*
 * Post category with a name, numeric id and permit flag, built from JSON or restored from a
 * Parcel. The parcel form writes the name, the id, then permit as 1 or 0, and CREATOR reads them
 * back in that same order.
 */
package cn.velnebex.aider.dotalegend.io.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖的 分类
 * 
 */
public class PostType implements Parcelable {

  private String typeName;
  private int typeId;
  private boolean permit;

  public PostType() {
  }

  /**
   * getString, getInt and getBoolean throw JSONException when typeName, typeId or permit is
   * missing or can't be coerced, so a partly filled object is never returned.
   */
  public PostType(final JSONObject json) throws JSONException {
    typeName = json.getString("typeName");
    typeId = json.getInt("typeId");
    permit = json.getBoolean("permit");
  }

  public final void setTypeId(int typeId) {
    this.typeId = typeId;
  }

  public final void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public final void setPermit(boolean permit) {
    this.permit = permit;
  }

  public final int getTypeId() {
    return typeId;
  }

  public final String getTypeName() {
    return typeName;
  }

  public final boolean isPermit() {
    return permit;
  }

  public static final Creator<PostType> CREATOR = new Creator<PostType>() {

    @Override
    public PostType[] newArray(final int size) {
      return new PostType[size];
    }

    @Override
    public PostType createFromParcel(final Parcel source) {
      PostType type = new PostType();
      type.typeName = source.readString();
      type.typeId = source.readInt();
      // Any positive int reads as true, which matches the 1 that writeToParcel writes for a
      // permitted type.
      type.permit = source.readInt() > 0;
      return type;
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The write order must stay in step with createFromParcel, or fields are read into the wrong
    // members.
    dest.writeString(typeName);
    dest.writeInt(typeId);
    dest.writeInt(permit ? 1 : 0);
  }

}

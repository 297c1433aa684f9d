/*
 * Holds one user account's profile as public, nullable fields, filled either from JSON through the
 * annotated constructor or directly through the plain constructors. Only the JSON constructor runs
 * the inherited checkMissing() after assignment and forces isUsing to 1; the other constructors
 * skip that check. copyTo pushes the mapped fields plus isUsing onto another instance, and
 * toString renders the same set for logging.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiException;

public final class AccountInfo extends BasePojo {
    public Integer uid;
    public String sid;
    public String accountName;
    public String nickName;
    public String bindPhone;
    public String headIcon;
    public String mood;
    public Integer followCount;
    public Integer fansCount;
    public Integer coin;
    public Integer questionCount;
    public Integer replyCount;
    public Integer gender;
    public Integer isBindSina;
    public Integer isBindQQ;
    public Integer isOnline;

    /** Not a JSON field. */
    public int headIconId;
    public Integer isUsing;

    public AccountInfo() {
    }

    /**
     * Builds an instance carrying only uid; the int autoboxes to Integer, every other reference
     * field stays null, and checkMissing() is not run.
     */
    public AccountInfo(int uid) {
        this.uid = uid;
    }

    /**
     * Each parameter receives the JSON property named in its annotation.
     */
    public AccountInfo(@JsonProperty("uid") Integer uid, @JsonProperty("sid") String sid,
            @JsonProperty("accountName") String accountName, @JsonProperty("nickName") String nickName,
            @JsonProperty("bindPhone") String bindPhone, @JsonProperty("headIcon") String headIcon,
            @JsonProperty("mood") String mood, @JsonProperty("followCount") Integer followCount,
            @JsonProperty("fansCount") Integer fansCount, @JsonProperty("coin") Integer coin,
            @JsonProperty("questionCount") Integer questionCount, @JsonProperty("replyCount") Integer replyCount,
            @JsonProperty("gender") Integer gender, @JsonProperty("isBindSina") Integer isBindSina,
            @JsonProperty("isBindQQ") Integer isBindQQ, @JsonProperty("isOnline") Integer isOnline)
                    throws IllegalAccessException, ApiException {
        this.uid = uid;
        this.sid = sid;
        this.accountName = accountName;
        this.nickName = nickName;
        this.bindPhone = bindPhone;
        this.headIcon = headIcon;
        this.mood = mood;
        this.followCount = followCount;
        this.fansCount = fansCount;
        this.coin = coin;
        this.questionCount = questionCount;
        this.replyCount = replyCount;
        this.gender = gender;
        this.isBindSina = isBindSina;
        this.isBindQQ = isBindQQ;
        this.isOnline = isOnline;
        // isUsing has no JSON key, so an instance built from a response is marked 1 here rather
        // than left null.
        isUsing = 1;
        // Runs last so the inherited check sees every assigned field; its IllegalAccessException
        // or ApiException propagates out of the constructor.
        checkMissing();
    }

    /**
     * Sets every field including isUsing as given and never calls checkMissing(), so null values
     * pass through unchecked.
     */
    public AccountInfo(Integer uid, String sid, String accountName, String nickName, String bindPhone, String headIcon,
            String mood, Integer followCount, Integer fansCount, Integer coin, Integer questionCount,
            Integer replyCount, Integer gender, Integer isBindSina, Integer isBindQQ, Integer isOnline,
            Integer isUsing) {
        this.uid = uid;
        this.sid = sid;
        this.accountName = accountName;
        this.nickName = nickName;
        this.bindPhone = bindPhone;
        this.headIcon = headIcon;
        this.mood = mood;
        this.followCount = followCount;
        this.fansCount = fansCount;
        this.coin = coin;
        this.questionCount = questionCount;
        this.replyCount = replyCount;
        this.gender = gender;
        this.isBindSina = isBindSina;
        this.isBindQQ = isBindQQ;
        this.isOnline = isOnline;
        this.isUsing = isUsing;
    }

    /**
     * Overwrites target's fields with this instance's references, and a null target is ignored.
     * headIconId is not copied, so a target holding headIconId 5 still holds 5 afterwards.
     */
    public final void copyTo(AccountInfo target) {
        if (target != null) {
            target.uid = this.uid;
            target.sid = this.sid;
            target.accountName = this.accountName;
            target.nickName = this.nickName;
            target.bindPhone = this.bindPhone;
            target.headIcon = this.headIcon;
            target.mood = this.mood;
            target.followCount = this.followCount;
            target.fansCount = this.fansCount;
            target.coin = this.coin;
            target.questionCount = this.questionCount;
            target.replyCount = this.replyCount;
            target.gender = this.gender;
            target.isBindSina = this.isBindSina;
            target.isBindQQ = this.isBindQQ;
            target.isOnline = this.isOnline;
            target.isUsing = this.isUsing;
        }
    }

    @Override
    public final String toString() {
        // questionCount is printed under the label postCount, and headIconId is left out.
        return "AccountInfo [uid=" + uid + ", sid=" + sid + ", accountName=" + accountName + ", nickName=" + nickName
                + ", bindPhone=" + bindPhone + ", headIcon=" + headIcon + ", mood=" + mood + ", followCount="
                + followCount + ", fansCount=" + fansCount + ", coin=" + coin + ", postCount=" + questionCount
                + ", replyCount=" + replyCount + ", gender=" + gender + ", isBindSina=" + isBindSina + ", isBindQQ="
                + isBindQQ + ", isOnline=" + isOnline + ", isUsing=" + isUsing + "]";
    }
}

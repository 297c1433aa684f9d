/*
 * A bottom bar for detail pages that lets the user comment on, like and collect an issue
 * identified by issueType, issueId and questionId. Each click checks login first and then sends a
 * remote request. Its callback sends a numbered message through messageHandler, and handleMessage
 * reacts to those same codes by updating buttons, showing a result message and reporting an
 * analytics event. Those events are named by whether the host context is a GuideDetailPage or a
 * VideoDetailPage. Host pages seed the state through setBottomVoteInfo and setFavoriteInfo, and
 * may register a JsCallback that receives a sent comment.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CollectPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.CommentPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.CollectIssueRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.CommentIssueRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.RemoveCollectRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.VoteIssueRequest;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.XmlUtils;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AppraiseSection extends BaseView {

    /**
     * Set by setFavoriteInfo or a successful collect request and read by the remove request. A
     * successful removal does not reset it.
     */
    long collectId;

    private ViewGroup praiseLayout;
    private TextView commentEdit;
    RadioButton praiseButton;
    TextView praiseCount;
    private RadioButton favoriteButton;

    private JsCallback jsCallBack;

    private int issueType;
    private long issueId;
    private long questionId;

    protected final int maxIssueType = 5;

    private Context context;

    private final int issueTypeNews = 1;
    private final int issueTypeUnknown = 0;
    private final int issueTypeVideo = 1;

    private final int codeComment = 2;
    private final int codeCollect = 3;
    private final int codeVote = 4;
    private final int codeCommentSent = 5;
    private final int codeGuide = 6;
    private final int codeVideo = 7;

    /**
     * The layout is inflated by the superclass constructor before the child views below are looked
     * up.
     */
    public AppraiseSection(Context context, int issueType, long issueId, long questionId) {
        super(context, R.layout.item_bottom_appraise);

        this.issueType = issueType;
        this.issueId = issueId;
        this.questionId = questionId;
        this.context = context;

        this.praiseLayout = (ViewGroup) this.findViewById(R.id.praise_layout);
        this.commentEdit = (TextView) this.findViewById(R.id.comment_edit);
        this.praiseButton = (RadioButton) this.findViewById(R.id.praise_btn);
        this.praiseCount = (TextView) this.findViewById(R.id.praise_numtxt);
        this.favoriteButton = (RadioButton) this.findViewById(R.id.favorite_btn);

        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            this.praiseCount.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.commentEdit.setOnClickListener(this);

        // Issue type 6 offers no collect option, so the favorite button is hidden.
        if (this.issueType == 6) {
            this.favoriteButton.setVisibility(View.GONE);
        }

        this.praiseButton.setOnClickListener(this);
        this.favoriteButton.setOnClickListener(this);
    }

    /**
     * Message codes: 0 and 1 are vote failure and success, 2 and 3 collect success and failure, 4
     * and 5 removal success and failure, 6 and 7 comment sent and failed. It always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        HashMap<String, String> map;
        String event = "unknown";

        String eventComissue = "unknown";
        String eventCollect = "unknown";
        String eventVote = "unknown";

        // Any other host context leaves all three event names as "unknown".
        if (this.context instanceof GuideDetailPage) {
            eventCollect = "newsdetail_collect";
            eventVote = "newsdetail_like";
            eventComissue = "newsdetail_comment";
        } else if (this.context instanceof VideoDetailPage) {
            eventCollect = "videodetail_collect";
            eventVote = "videodetail_like";
            eventComissue = "videodetail_comment";
        }

        map = new HashMap<String, String>();
        switch (msg.what) {
        // 当前为投票回调：1投票成功，0投票失败
        case 0:
            showMessage(1, MainApp.getInstance().getResources().getString(R.string.game_vote_fail));
            break;
        case 1:
            event = eventVote;
            showMessage(0, MainApp.getInstance().getResources().getString(R.string.game_vote_success));

            // 赞一个特效
            int previousNum = Integer.valueOf(this.praiseCount.getText().toString());
            // During the animation the count briefly reads "+1" on a red badge before the final
            // number replaces it.
            this.praiseCount.setText("+1");
            this.praiseCount.setBackgroundResource(R.drawable.number_circle_bg_red);

            if (this.praiseCount.getVisibility() != View.VISIBLE) {
                this.praiseCount.setVisibility(View.VISIBLE);
            }
            // The incremented value is captured for the animation callback; for example, a count
            // showing "12" ends at 13.
            final int nextNum = ++previousNum;
            // bigger runs first on the praise button, its end starts smaller, and smaller's end
            // writes the final count and restores the normal badge.
            Animation bigger = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_bigger);
            final Animation smaller = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_smaller);

            smaller.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AppraiseSection.this.praiseCount.setText(nextNum + "");
                    AppraiseSection.this.praiseCount.setBackgroundResource(R.drawable.number_circle_bg);
                }
            });

            bigger.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AppraiseSection.this.praiseButton.startAnimation(smaller);
                }
            });

            this.praiseButton.startAnimation(bigger);
            // A selected praise button makes a later tap show "already praised" instead of voting
            // again.
            this.praiseButton.setSelected(true);
            map.put("type", "ok");
            MobclickAgent.onEvent(getContext(), event, map);
            break;
        // 收藏
        case 2:
            event = eventCollect;
            showMessage(0, MainApp.getInstance().getResources().getString(R.string.game_collect_success));
            // The selected state marks the issue as collected, which a later tap turns into a
            // removal request.
            this.favoriteButton.setSelected(true);
            map.put("type", "ok");
            MobclickAgent.onEvent(getContext(), event, map);
            break;
        case 3:
            showMessage(1, MainApp.getInstance().getResources().getString(R.string.game_collect_fail));
            break;
        // 取消收藏
        case 4:
            event = eventCollect;
            showMessage(0, MainApp.getInstance().getResources().getString(R.string.remove_favorite_success));
            this.favoriteButton.setSelected(false);
            map.put("type", "cancel");
            MobclickAgent.onEvent(getContext(), event, map);
            break;
        case 5:
            showMessage(1, MainApp.getInstance().getResources().getString(R.string.remove_favorite_failed));
            break;
        // 评论
        case 6:
            // The input is cleared only after the server accepted the comment.
            this.commentEdit.setText("");
            if (null != this.jsCallBack) {
                AccountInfo user = MainApp.getInstance().getAccount();
                CommentPojo rep = (CommentPojo) msg.obj;
                // The comment text and nickname are XML-escaped before they reach the web page,
                // while the uid, avatar and comment id pass through as they are.
                this.jsCallBack.sendResult(XmlUtils.escapeXml(rep.content), user.uid, XmlUtils.escapeXml(user.nickName), user.headIcon, String.valueOf(rep.commentId));
            }
            showMessage(0, MainApp.getInstance().getResources().getString(R.string.game_comissue_success));
            map.put("type", "ok");
            MobclickAgent.onEvent(getContext(), eventComissue, map);
            break;
        case 7:
            showMessage(1, MainApp.getInstance().getResources().getString(R.string.game_comissue_fail));
            break;
        default:
            break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        HashMap<String, String> map;
        String event = "unknown";

        switch (v.getId()) {
        case R.id.send_btn:
            map = new HashMap<String, String>();
            if (this.context instanceof GuideDetailPage) {
                event = "newsdetail_comment";
            } else if (this.context instanceof VideoDetailPage) {
                event = "videodetail_comment";
            }

            // When this returns true, a logged-out event is reported and nothing is sent.
            if (this.checkLogin()) {
                map.put("type", "unlogin");
                MobclickAgent.onEvent(getContext(), event, map);
                break;
            }

            final String commentText = this.commentEdit.getEditableText().toString();

            // Text shorter than five characters is refused; for example, "good" is rejected and
            // "great" is sent.
            if (TextUtils.isEmpty(commentText) || commentText.length() < 5) {
                this.showMessageById(1, R.string.comment_not_enough);
                break;
            }

            CommentIssueRequest commentRequest = new CommentIssueRequest();
            commentRequest.getRequestParam()
                    .setIssueType(this.issueType)
                    .setIssueId(this.issueId)
                    .setGameId(MainApp.getInstance().getGameId())
                    .setQuestionId(this.questionId)
                    .setComment(commentText);
            commentRequest.send(new Callback<CommentPojo>() {
                @Override
                public void onSuccess(BasePojo responsePojo) {
                    CommentPojo data = (CommentPojo) responsePojo;
                    // The response content is replaced with the locally typed text, which is what
                    // the page then shows.
                    data.content = commentText;
                    Message message = new Message();
                    message.what = 6;
                    message.obj = data;
                    AppraiseSection.this.messageHandler.sendMessage(message);
                }

                @Override
                public void onFailure(Exception err) {
                    Message message = new Message();
                    message.what = 7;
                    message.obj = err;
                    AppraiseSection.this.messageHandler.sendMessage(message);
                }
            });
            break;
        // When logged out, only the two known hosts open the login plaza, with their own event
        // names; when logged in, the tap goes to the listener set by setOnEditTextClickListener.
        case R.id.comment_edit:
            if (!MainApp.getInstance().isLoggedIn()) {
                if (this.context instanceof GuideDetailPage) {
                    PageLauncher.openLoginPlaza(getContext(), "newsdetail_commentsend", false);
                } else if (this.context instanceof VideoDetailPage) {
                    PageLauncher.openLoginPlaza(getContext(), "videosdetail_commentsend", false);
                }
            } else {
                if (this.editClickListener != null) {
                    this.editClickListener.onClick(v);
                }
            }
            break;
        case R.id.praise_btn:
            if (this.context instanceof GuideDetailPage) {
                event = "newsdetail_like";
            } else if (this.context instanceof VideoDetailPage) {
                event = "videodetail_like";
            }

            // True means a login prompt is now showing, so the vote is not attempted.
            if (PageLauncher.checkLoginWithEvent(this.context, event)) {
                break;
            }

            // A selected button means the user already voted, so no second request is sent.
            if (this.praiseButton.isSelected()) {
                this.showMessage(1, MainApp.getInstance().getResources().getString(R.string.praise_already));
                break;
            }

            // 投票
            VoteIssueRequest voteRequest = new VoteIssueRequest();
            voteRequest.getTypedParam()
                    .setIssueId(this.issueId)
                    .transIssueType(this.issueType)
                    .setGameId(MainApp.getInstance().getGameId())
                    .setQuestionId(this.questionId)
                    .setVote(1);
            voteRequest.send(new Callback() {
                @Override
                public void onSuccess(BasePojo responsePojo) {
                    AppraiseSection.this.messageHandler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(Exception err) {
                    AppraiseSection.this.messageHandler.sendEmptyMessage(0);
                }
            });
            break;
        case R.id.favorite_btn:
            if (this.context instanceof GuideDetailPage) {
                event = "newsdetail_collect";
            } else if (this.context instanceof VideoDetailPage) {
                event = "videodetail_collect";
            }

            if (PageLauncher.checkLoginWithEvent(this.context, event)) {
                break;
            }

            // An already selected favorite button turns this tap into a removal of the stored
            // collectId.
            if (this.favoriteButton.isSelected()) {
                // 取消收藏
                RemoveCollectRequest removeRequest = new RemoveCollectRequest();
                removeRequest.getTypedParam().setCollectId(this.collectId);
                removeRequest.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo responsePojo) {
                        AppraiseSection.this.messageHandler.sendEmptyMessage(4);
                    }

                    @Override
                    public void onFailure(Exception err) {
                        AppraiseSection.this.messageHandler.sendEmptyMessage(5);
                    }
                });
                break;
            }

            // 收藏
            CollectIssueRequest collectRequest = new CollectIssueRequest();
            collectRequest.getRequestParam().setIssueId(this.issueId).setGameId(MainApp.getInstance().getGameId()).setIssueType(this.issueType);
            collectRequest.send(new Callback<CollectPojo>() {
                @Override
                public void onSuccess(BasePojo responsePojo) {
                    CollectPojo data = (CollectPojo) responsePojo;
                    // The new id is stored before code 2 is sent, so a later removal targets this
                    // collection entry.
                    AppraiseSection.this.collectId = data.collectId;
                    AppraiseSection.this.messageHandler.sendEmptyMessage(2);
                }

                @Override
                public void onFailure(Exception err) {
                    AppraiseSection.this.messageHandler.sendEmptyMessage(3);
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * likeCount is the number the count shows, and it is shown only when above zero. Otherwise the
     * count keeps its current text and visibility. An isLike of 1 selects the button, and no
     * value here clears the selection.
     */
    public void setBottomVoteInfo(int likeCount, int hateCount, int isLike) {
        this.praiseButton.setEnabled(true);

        if (likeCount > 0) {
            this.praiseCount.setText(String.valueOf(likeCount));
            this.praiseCount.setVisibility(View.VISIBLE);
        }

        if (isLike == 1) {
            this.praiseButton.setSelected(true);
        }
    }

    /**
     * A hasFavorite above zero selects the button and keeps the id; zero or less leaves the
     * earlier selection and collectId as they were.
     */
    public void setFavoriteInfo(int hasFavorite, long collectId) {
        this.favoriteButton.setEnabled(true);

        if (hasFavorite > 0) {
            this.favoriteButton.setSelected(true);
            this.collectId = collectId;
        }
    }

    public void setJsCallBack(JsCallback jsCallback) {
        this.jsCallBack = jsCallback;
    }

    private View.OnClickListener editClickListener;

    /**
     * This listener receives comment_edit taps only while the user is logged in.
     */
    public void setOnEditTextClickListener(View.OnClickListener listener) {
        this.editClickListener = listener;
    }
}

/*
 * An activity base that builds a bottom input bar from section views held in a ModViewFlipper and
 * switches between them. initSections creates the sections selected by bit flags, places the one
 * matching displayMode at index 0 as the resting section, and installs the flipper through
 * setBottomContent. showSection later finds a section by type, sets the toolbar height and
 * displays that section. The public reply, comment and rating methods check that the needed
 * section exists, logging an error if it does not, and check login, then show the section and hand
 * it the ids and JsCallback. They rely on app from onCreate and on sectionFlipper from
 * initSections.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.page.section.AppraiseSection;
import cn.velnebex.aider.dotalegend.page.section.CommentSection;
import cn.velnebex.aider.dotalegend.page.section.FadeEditSection;
import cn.velnebex.aider.dotalegend.page.section.InputSection;
import cn.velnebex.aider.dotalegend.page.section.PostReplySection;
import cn.velnebex.aider.dotalegend.page.section.ReplyOtherSection;
import cn.velnebex.aider.dotalegend.ui.widget.ModViewFlipper;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BottomInputActivity extends BaseActivity {

    /**
     * Holds the sections that initSections created. Child 0 is the resting section whenever
     * displayMode matches a created section.
     */
    private ModViewFlipper sectionFlipper;

    private CommentSection commentSection;
    private ReplyOtherSection replyOtherSection;
    private FadeEditSection fadeEditSection;
    private PostReplySection postReplySection;

    private AppraiseSection appraiseSection;

    /**
     * Flag value of the section to return to after a commit or close. 0 hides the bar instead.
     */
    protected int displayMode;

    private AttentionDialog.Callback dialogCallback;

    private MainApp app;
 
    /**
     * Analytics event name used for cancel events. initSections chooses it from commitType, and it
     * stays "unknown" for types other than 0, 6 and 1.
     */
    private String defaultEvent = "unknown";


    /**
     * Works only when initSections was given flag 4. Otherwise the call is logged and dropped.
     */
    public final void setFavoriteInfo(int hasFavorite, long collectId) {
        if (appraiseSection == null) {
            CrashLogger.logError("setFavoriteInfo haven't been supported in this page");
        } else {
            appraiseSection.setFavoriteInfo(hasFavorite, collectId);
        }

    }

    public final void setVoteInfo(int likeCount, int hateCount, int isLike) {
        if (appraiseSection == null) {
            CrashLogger.logError("setBottomVoteInfo haven't been supported in this page");
        } else {
            appraiseSection.setBottomVoteInfo(likeCount, hateCount, isLike);
        }
    }

    public final void setDialogCallback(AttentionDialog.Callback dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    public final void setOnCommentSuccessListener(JsCallback jsCallBack) {
        // The callback goes to only one section: the comment section when it exists, otherwise the
        // appraise section.
        if (commentSection != null) {
            commentSection.setJsCallBack(jsCallBack);
        } else if (appraiseSection != null) {
            appraiseSection.setJsCallBack(jsCallBack);
        } else {
            CrashLogger.logError("setOnCommentSuccessListener haven't been supported in this page");
        }
    }

    public final void commentReposter(long posterId, long commentId, JsCallback jsCallBack) {
        if (commentSection == null) {
            CrashLogger.logError("commentReposter haven't been supported in this page");
        } else {
            // The bar is made visible first because mode 0 leaves it GONE. No login check happens
            // on this path.
            sectionFlipper.setVisibility(View.VISIBLE);
            showSection(1);
            commentSection.startReply(commentId, posterId, jsCallBack);
        }
    }

    /**
     * dialogCallback, when a page sets one (VideoDetailPage), is called on show and on every
     * dismissal. onPrimary fires right after show. onSecondary fires on any dismissal, the confirm
     * button included.
     */
    public void replyVideoComment(long issueId, long commentId, int parentUserId, String parentName,
            JsCallback jsCallBack) {
        // Three outcomes: no reply section logs an error, a logged-out user gets a notice dialog,
        // and otherwise the reply section opens with type 6, the same value initSections maps to
        // the video event.
        if (replyOtherSection == null) {
            CrashLogger.logError("replyVideoComment haven't been supported in this page");
        } else if (!app.isLoggedIn()) {
            final AttentionDialog dialog = new AttentionDialog(this, (byte) 0);
            dialog.setTitleText(MainApp.getInstance().getResources().getString(R.string.dialog_title_system_msg));
            dialog.setContent(MainApp.getInstance().getResources().getString(R.string.state_not_login));
            // The confirm button opens the login plaza and then dismisses, which also runs the
            // dismiss listener below.
            dialog.setCancel(MainApp.getInstance().getResources().getString(R.string.control_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            PageLauncher.openLoginPlaza(BottomInputActivity.this, "videosdetail_replycomment", false);
                            dialog.dismiss();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dismissedDialog) {
                    if (dialogCallback != null) dialogCallback.onSecondary();
                    // The "unlogin" event is recorded on every dismissal, including the one after
                    // confirm.
                    MobclickAgent.onEvent(BottomInputActivity.this, "videosdetail_replycomment", "unlogin");
                }
            });
            dialog.show();
            if (dialogCallback != null) dialogCallback.onPrimary();
        } else {
            sectionFlipper.setVisibility(View.VISIBLE);
            showSection(2);
            replyOtherSection
                    .startReply(6, issueId, 0, commentId, parentUserId, parentName, jsCallBack);
        }
    }

    public final void replyNewsComment(long issueId, long commentId, int parentUserId, String parentName,
            JsCallback jsCallBack) {
        if (replyOtherSection == null) {
            CrashLogger.logError("replyNewsComment haven't been supported in this page");
        } else if (!app.isLoggedIn()) {
            // Logged-out users get the login prompt tagged with this event. The reply bar is not
            // opened, so the call has to be repeated after login.
            PageLauncher.checkLoginWithEvent(this, "newsdetail_replycomment");
        } else {
            sectionFlipper.setVisibility(View.VISIBLE);
            showSection(2);
            replyOtherSection.startReply(0, issueId, 0, commentId, parentUserId, parentName,
                    jsCallBack);
        }
    }

    public final void replyReposterComment(long posterId, long primaryId, long commentId, int parentUserId,
            String parentName,JsCallback jsCallBack ) {
        if (replyOtherSection == null) {
            CrashLogger.logError("replyReposterComment haven't been supported in this page");
        } else if (!app.isLoggedIn()) {
            PageLauncher.checkLoginWithEvent(this, "forumcomment_replycomment");
        } else {
            sectionFlipper.setVisibility(View.VISIBLE);
            showSection(2);
            // The argument order differs from the other reply methods: primaryId comes before
            // posterId, and commentId is third.
            replyOtherSection.startReply(1, primaryId, posterId, commentId, parentUserId,
                    parentName, jsCallBack);
        }
    }

    public final void replyWikiComment(long issueId, long commentId, int parentUserId, String parentName,
            JsCallback jsCallBack) {
        if (replyOtherSection == null) {
            CrashLogger.logError("replyWikiComment haven't been supported in this page");
        } else if (!app.isLoggedIn()) {
            // Wiki replies use the login check without an analytics event.
            PageLauncher.checkLogin(this);
        } else {
            sectionFlipper.setVisibility(View.VISIBLE);
            showSection(2);
            replyOtherSection.startReply(7, issueId, 0, commentId, parentUserId, parentName,
                    jsCallBack);
        }

    }

    // Section flags: 1 comment, 2 reply, 4 appraise, 8 post reply, 16 fade edit; display mode 0 hides the bar.
    protected final void initSections(final int sectionFlags,
            final int displayMode, final int commitType, final long articleId, final long questionId, final int gameId) {
        // commitType 0, 6 and 1 select the news, video and forum send events. For example,
        // commitType 6 gives "videosdetail_commentsend".
        if (commitType == 0) {
            defaultEvent = "newsdetail_commentsend";
        } else if (commitType == 6) {
            defaultEvent = "videosdetail_commentsend";
        } else if (commitType == 1) {
            defaultEvent = "forumcomment_commentsend";
        }

        // Every call builds a fresh flipper and fresh sections, replacing the references from an
        // earlier call.
        sectionFlipper = new ModViewFlipper(this);
        this.displayMode = displayMode;
        List<BaseView> sectionList = new ArrayList<BaseView>();
        // Shared by the comment and reply sections only when they are not the resting section.
        // After a commit or a cleared text, it returns to the resting section, or hides the bar in
        // mode 0.
        InputSection.CommitListener onCommitListener = new InputSection.CommitListener() {

            @Override
            public final void onCommitSuccess() {
                if (BottomInputActivity.this.displayMode == 0) {
                    sectionFlipper.setVisibility(View.GONE);
                } else {
                    showSection(BottomInputActivity.this.displayMode);
                }
            }

            // Clearing the text goes back to the resting section, as a commit does.
            @Override
            public final void onTextCleared() {
                onCommitSuccess();
            }
        };

        // The resting section is inserted at index 0 directly, and the others are collected and
        // appended afterwards in block order: fade edit, comment, reply, appraise, post reply. For
        // example, flags 21 (1|4|16) with displayMode 4 gives the children appraise, fade edit,
        // comment.
        if ((sectionFlags & 16) > 0) {
            fadeEditSection = new FadeEditSection(this);
            fadeEditSection.setOnEditTextClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Tapping the fade edit box opens post reply if it was created, else comment,
                    // and does nothing if neither was.
                    if ((sectionFlags & 8) > 0) {
                        showSection(8);
                    } else if ((sectionFlags & 1) > 0) {
                        showSection(1);
                    }
                }
            });
            if (displayMode == 16) {
                sectionFlipper.addView(fadeEditSection, 0);
            } else {
                sectionList.add(fadeEditSection);
            }
        }

        if ((sectionFlags & 1) > 0) {
            commentSection = new CommentSection(this, commitType, articleId,questionId);
            commentSection.setOnCloseImageClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MobclickAgent.onEvent(BottomInputActivity.this, defaultEvent, "cancel");
                    // With displayMode 0 no section matches in showSection, so the bar is hidden
                    // instead, as the reply section does.
                    if (displayMode != 0) {
                        showSection(displayMode);
                    } else {
                        sectionFlipper.setVisibility(View.GONE);
                    }
                }
            });
            // A resting comment section gets no commit listener, so after a commit it stays
            // displayed.
            if (displayMode == 1) {
                sectionFlipper.addView(commentSection, 0);
            } else {
                sectionList.add(commentSection);
                commentSection.setOnCommitSuccessListener(onCommitListener);
            }
        }
        if ((sectionFlags & 2) > 0) {
            replyOtherSection = new ReplyOtherSection(this);
            replyOtherSection.setOnCloseImageClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MobclickAgent.onEvent(BottomInputActivity.this, defaultEvent, "cancel");
                    if (displayMode != 0) {
                        showSection(displayMode);
                    } else {
                        sectionFlipper.setVisibility(View.GONE);
                    }
                }
            });
            if (displayMode == 2) {
                sectionFlipper.addView(replyOtherSection, 0);
            } else {
                sectionList.add(replyOtherSection);
                replyOtherSection.setOnCommitSuccessListener(onCommitListener);
            }
        }
        if ((sectionFlags & 4) > 0) {
            appraiseSection = new AppraiseSection(this, commitType, articleId,questionId);
            // The appraise box falls back to the reply section when neither post reply nor comment
            // was created. If reply is also missing, showSection finds no match and nothing
            // changes.
            appraiseSection.setOnEditTextClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if ((sectionFlags & 8) > 0) {
                        showSection(8);
                    } else if ((sectionFlags & 1) > 0) {
                        showSection(1);
                    } else {
                        showSection(2);
                    }
                }
            });
            if (displayMode == 4) {
                sectionFlipper.addView(appraiseSection, 0);
            } else {
                sectionList.add(appraiseSection);
            }
        }
        if ((sectionFlags & 8) > 0) {
            postReplySection = new PostReplySection(this, questionId, gameId);
            postReplySection.setOnCloseImageClickListener(new View.OnClickListener() {
                // Closing post reply goes straight back to the resting section and records no
                // analytics event.
                public final void onClick(View view) {
                    showSection(displayMode);
                }
            });
            if (displayMode == 8) {
                sectionFlipper.addView(postReplySection, 0);
            } else {
                sectionList.add(postReplySection);
            }
        }
        // In mode 0 the bar stays hidden until an entry point sets the flipper VISIBLE.
        if (this.displayMode == 0) {
            sectionFlipper.setVisibility(View.GONE);
        }
        for (BaseView section : sectionList) {
            sectionFlipper.addView(section);
        }
        // The flipper takes child 0's layout params, so sectionFlags must select at least one
        // section, otherwise child 0 is null here.
        sectionFlipper.setLayoutParams(sectionFlipper.getChildAt(0).getLayoutParams());
        this.setBottomContent(sectionFlipper);

        // Modes 16 and 4 start with the toolbar at the fixed fade-edit height. Other modes keep
        // the toolbar's existing params until showSection runs.
        if (this.displayMode == 16 || this.displayMode == 4) {
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int)this.getResources().getDimension(R.dimen.fade_edit_section_height));
            this.getToolbarView().setLayoutParams(layoutParams);
        }
    }

    protected final PostReplySection findPostReplySection() {
        // Linear search by type that returns the first post reply section, or null when flag 8 was
        // not set.
        for (int i = 0; i < sectionFlipper.getChildCount(); ++i) {
            View child = sectionFlipper.getChildAt(i);
            if (child instanceof PostReplySection) {
                return (PostReplySection) child;
            }
        }
        return null;
    }

    protected final void showSection(int moduleCode) {
        int index;
        // The loop leaves index equal to the child count when no child matches the code. In that
        // case the toolbar and the displayed child are left unchanged.
        for (index = 0; index < sectionFlipper.getChildCount(); ++index) {
            View child = sectionFlipper.getChildAt(index);
            if ((moduleCode == 1 && child instanceof CommentSection)
                    || (moduleCode == 2 && child instanceof ReplyOtherSection)
                    || (moduleCode == 4 && child instanceof AppraiseSection)
                    || (moduleCode == 8 && child instanceof PostReplySection)
                    || (moduleCode == 16 && child instanceof FadeEditSection)) {
                break;
            }
        }
        if (index < sectionFlipper.getChildCount()) {

            // The fade edit and appraise sections get the fixed section height, and every other
            // section gets wrap-content height.
            if (moduleCode == 16 || moduleCode == 4) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                (int)this.getResources().getDimension(R.dimen.fade_edit_section_height));
                this.getToolbarView().setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                this.getToolbarView().setLayoutParams(layoutParams);
            }
            sectionFlipper.setDisplayedChild(index);
            // After switching, the comment section takes input focus and the post reply section
            // raises the keyboard.
            if (moduleCode == 1) {
                ((InputSection)sectionFlipper.getChildAt(index)).focusInput();
            }
            if (moduleCode == 8) {
                ((PostReplySection)sectionFlipper.getChildAt(index)).showKeyboard();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the login checks in the reply entry points.
        app = MainApp.getInstance();
    }

    public final void enableDebateMode() {
        PostReplySection postReplyView = findPostReplySection();
        // Does nothing on pages without a post reply section.
        if (postReplyView != null) {
            postReplyView.setDebateMode();
        }
    }
    
    public final void showCommentSection() {
        // Proceeds only when PageLauncher.checkLogin returns false, and then shows the comment
        // section only if one exists in the flipper.
        if (!PageLauncher.checkLogin(this)) {
            boolean hasComment = false;
            int i = 0;
            for(;i < sectionFlipper.getChildCount();++i) {
                if(sectionFlipper.getChildAt(i) instanceof CommentSection) {
                    hasComment = true;
                    break;
                }
            }
            if(!hasComment) {
                CrashLogger.logError("no comment section at bottom");
            } else {
                sectionFlipper.setVisibility(View.VISIBLE);
                showSection(1);
            }

        }
    }

}

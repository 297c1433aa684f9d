/*
 * Casts a vote on an issue or question through "/api/vote.voteIssue". The VoteIssueParam built in
 * the constructor is filled by chained setters via getTypedParam. getSubPojoType returns null, so
 * no response data type is declared. transIssueType copies a question's issue type into the vote
 * where the two number their types differently.
 */
package cn.velnebex.aider.dotalegend.io.remote.promise.request;

import cn.velnebex.aider.dotalegend.io.remote.promise.ApiRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.SessionParams;
import cn.velnebex.aider.dotalegend.io.remote.promise.params.UserSessionParams;

import org.codehaus.jackson.type.TypeReference;

public final class VoteIssueRequest extends ApiRequest {

  public VoteIssueRequest() {
    super(new VoteIssueParam());
  }

  @Override
  protected String getApiPath() {
    return "/api/vote.voteIssue";
  }

  @Override
  public SessionParams getParam() {
    return (VoteIssueParam) param;
  }

  @Override
  protected TypeReference getSubPojoType() {
    return null;
  }

  public VoteIssueParam getTypedParam() {
    return (VoteIssueParam) param;
  }

  public final static class VoteIssueParam extends UserSessionParams {

    /**
     * Issue type codes for votes; transIssueType maps question codes onto these.
     */
    public final static int GUIDE_TYPE = 0;
    public final static int REPOSTER_TYPE = 1;
    public final static int NEWGAME_TYPE = 2;
    public final static int JOKE_TYPE = 3;
    public final static int VIDEO_TYPE = 4;
    public final static int POSTER_TYPE = 5;

    int gameId;
    long issueId;
    int issueType;
    long questionId;
    int vote;

    public VoteIssueParam setGameId( int gameId ) {
      this.gameId = gameId;
      return this;
    }

    public VoteIssueParam setIssueId( long issueId ) {
      this.issueId = issueId;
      return this;
    }

    public VoteIssueParam setIssueType( int issueType ) {
      this.issueType = issueType;
      return this;
    }

    public VoteIssueParam setQuestionId( long questionId ) {
      this.questionId = questionId;
      return this;
    }

    public VoteIssueParam setVote( int vote ) {
      this.vote = vote;
      return this;
    }

    /**
     * 把question的issueType转用于vote
     */
    public VoteIssueParam transIssueType( int questionIssueType ) {
      // Question codes 6, 4 and 5 become VIDEO_TYPE (4), NEWGAME_TYPE (2) and JOKE_TYPE (3). Any
      // other code is copied unchanged, so question type 4 becomes vote type 2, while vote type 4
      // comes only from question type 6.
      if ( questionIssueType == 6 ) {
        this.issueType = VIDEO_TYPE;

      } else if ( questionIssueType == 4 ) {
        this.issueType = NEWGAME_TYPE;

      } else if ( questionIssueType == 5 ) {
        this.issueType = JOKE_TYPE;

      } else {
        // For example, question type 1 stays 1, REPOSTER_TYPE; either way, any value set earlier
        // by setIssueType is overwritten.
        this.issueType = questionIssueType;
      }
      return this;
    }

  }

}

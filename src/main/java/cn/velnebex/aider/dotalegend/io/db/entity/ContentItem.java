package cn.velnebex.aider.dotalegend.io.db.entity;

/**
 * 浏览记录项
 * 
 */
public final class ContentItem {
  private int id, count;
  private String summary, title, author, avatar, url;
  private long time;

  public long getTime() {
    return time;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public void setTime(final long time) {
    this.time = time;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public void setAuthor(final String author) {
    this.author = author;
  }

  public String getAuthor() {
    return author;
  }

  public void setAvatar(final String avatar) {
    this.avatar = avatar;
  }

  public String getAvatar() {
    return avatar;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public int getCount() {
    return count;
  }

  public void setSummary(final String summary) {
    this.summary = summary;
  }

  public int getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

}

/*
 * Mutable holder for one browse-history entry: game id and name, icon, version name, download
 * link, category, size and an int flag for the float circle. Nothing is validated, and every field
 * stays 0 or null until its setter runs.
 */
package cn.velnebex.aider.dotalegend.io.db.entity;

/**
 * 浏览记录项
 * 
 */
public final class ContentItem {
  /**
   * floatCircleOpen is kept as a plain int and returned exactly as set; no range is checked.
   */
  private int gameId, floatCircleOpen;
  private String iconUrl, gameName, versionName, downUrl, category;
  /**
   * size is a long, so values beyond the int range are kept intact.
   */
  private long size;

  public long getSize() {
    return size;
  }

  public void setFloatCircleOpen(final int floatCircleOpen) {
    this.floatCircleOpen = floatCircleOpen;
  }

  public void setSize(final long size) {
    this.size = size;
  }

  public void setCategory(final String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  public void setGameId(final int gameId) {
    this.gameId = gameId;
  }

  public void setVersionName(final String versionName) {
    this.versionName = versionName;
  }

  public String getVersionName() {
    return versionName;
  }

  public void setDownUrl(final String downUrl) {
    this.downUrl = downUrl;
  }

  public String getDownUrl() {
    return downUrl;
  }

  public void setGameName(final String gameName) {
    this.gameName = gameName;
  }

  public int getFloatCircleOpen() {
    return floatCircleOpen;
  }

  public void setIconUrl(final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public int getGameId() {
    return gameId;
  }

  public String getGameName() {
    return gameName;
  }

  public String getIconUrl() {
    return iconUrl;
  }

}

package cn.velnebex.aider.dotalegend.io.db.entity;

/**
 * 草稿项
 * 
 */
public final class ItemDraft {
  public int kind;
  public long timestamp;
  public String label, title, body, tag;
}

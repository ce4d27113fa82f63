/*
 * Holds one row of the webs table as read by CertRepository.readWebInfo and, through WebRecord, as
 * written by syncWebs. Flag columns are plain ints, and NULL numbers read back as 0.
 */
package com.welnotix.twid.store.model;

import com.welnotix.twid.model.type.IntRange;

/**
 * A row of the webs table.
 */
public class WebInfo {
  public long sn;
  public String url;
  public String desc;
  public String com;
  public String comNo;
  public int state;
  public int kind;
  public IntRange certLevel;
  public IntRange authLevel;
  public String businessCode;
  public String twidRule;
  public String outerRule;
  public byte[] icon;
  public int isWebview;
  public String allowWebSn;
  public String authIv;
  public int autoApplyCert;
  public int isLoading;
  public int isDeviceBound;
  public int isNeedPwd;
  public int isShowPartnerList;

  @Override
  public String toString() {
    return "Web[sn=" + sn + ", comNo=" + comNo + ", com=" + com + ", url=" + url + "]";
  }
}

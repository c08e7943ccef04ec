/*
 * Serializable record describing one downloadable game package. It holds identity and version
 * data, a main URL with two backups, local save and config paths, size, checksums, patch and
 * update flags, notification text, and a parallel group of fields for an expansion package. Every
 * field is public and mutable. Each constructor fills a different subset and leaves the rest at
 * Java defaults (null, 0 or false).
 */
package com.zaltatec.sdk.must.base;

import java.io.Serializable;

public class GameDetail implements Serializable {
  //已经预付费
  public boolean prepay;
  //游戏id
  public String gameId;
  //游戏版本号
  public String version;
  //游戏level
  public String level;
  //游戏meta versin
  public String metaVersion;
  //游戏包名称
  public String gameLib;
  //游戏url
  public String url;
  //游戏备用url
  public String urlBk;
  //第二备用url
  public String urlBkSecond;
  //游戏本地保存地址
  public String savePath;
  //游戏配置文件本地保存地址
  public String cfgPath;
  //下载资源类型
  public int dlResType;
  //游戏文件大小
  public long size;
  //是否强制更新
  public boolean forceUpdate;
  //补丁升级
  public int patch;
  //游戏md5
  public String omd5;
  /**
   * Set together with omd5 by the constructors that take checksums.
   */
  public String nmd5;
  public String dmd5;
  //是否自动下载
  public boolean autodl;
  //游戏其他信息
  public int flag;
  //通知信息
  public String notifyTitle;
  /**
   * Set only by the two longest constructors, alongside notifyTitle.
   */
  public String notifyMsg;
  //是否已经安装
  public boolean isInstall;
  //后台是否预下载
  public boolean preDownload;
  //下载的包有签名
  public boolean sign;

  //拓展安装包
  public String expanOmd5;
  /**
   * The expansion fields are filled only by the constructor that also takes sign; elsewhere they
   * stay null or 0.
   */
  public String expanDmd5;
  public String expanNmd5;
  public long expanSize;
  public String expanUrl;
  public String expanUrlBk;
  public String expanSavePath;
  public int expanPatch;

  /**
   * Prints only the package, paths, force, install, predownload and flag values. Example: new
   * GameDetail("1", "v", "l", "m", "g", 2, false) gives {pkg=g, cfgPath=null, savePath=null,
   * force=false, inst=false, predl=false, flag=2}.
   */
  @Override
  public String toString() {
    return new StringBuilder().append("{pkg=").append(gameLib).append(", cfgPath=").append(cfgPath).
            append(", savePath=").append(savePath).
            append(", force=").append(forceUpdate).
            append(", inst=").append(isInstall).
            append(", predl=").append(preDownload).
            append(", flag=").append(flag).
            append("}").toString();
  }

  /**
   * Metadata-only form: URLs, paths, size and checksums stay null or 0.
   */
  public GameDetail(String gameId, String version, String level, String metaVersion, String gameLib, int flag, boolean prepay) {
    this.gameId = gameId;
    this.version=version;
    this.level=level;
    this.metaVersion=metaVersion;
    this.gameLib = gameLib;
    this.flag = flag;
    this.prepay=prepay;
  }

  /**
   * size is an int here and widens into the long field, so sizes above Integer.MAX_VALUE cannot
   * pass through this form. autodl and flag are set explicitly to false and 0, the same as their
   * defaults.
   */
  public GameDetail(String gameId, String gameLib, String url, String savePath, String cfgPath, int size, String version, String level, String metaVersion, boolean forceUpdate, boolean prepay) {
    this.gameId = gameId;
    this.gameLib = gameLib;
    this.url = url;
    this.savePath = savePath;
    this.cfgPath = cfgPath;
    this.size = size;
    this.version = version;
    this.level = level;
    this.metaVersion = metaVersion;
    this.forceUpdate = forceUpdate;
    this.autodl = false;
    this.flag = 0;
    this.prepay=prepay;
  }

  /**
   * Full form without the backup URLs, sign or expansion data, so those stay null, false or 0.
   */
  public GameDetail(String gameId, String gameLib, String url, String savePath, String cfgPath, long size, String version, String level, String metaVersion, boolean forceUpdate, int patch, String omd5, String nmd5, String dmd5, boolean autodl, int flag, String notifyTitle, String notifyMsg, boolean isInstall,boolean preDownload,boolean prepay) {
    this.gameId = gameId;
    this.gameLib = gameLib;
    this.url = url;
    this.savePath = savePath;
    this.cfgPath = cfgPath;
    this.size = size;
    this.version = version;
    this.level = level;
    this.metaVersion = metaVersion;
    this.forceUpdate = forceUpdate;
    this.patch = patch;
    this.omd5 = omd5;
    this.nmd5 = nmd5;
    this.dmd5 = dmd5;
    this.autodl = autodl;
    this.flag = flag;
    this.notifyTitle = notifyTitle;
    this.notifyMsg = notifyMsg;
    this.isInstall = isInstall;
    this.preDownload=preDownload;
    this.prepay=prepay;
  }

  /**
   * The only constructor that sets sign and the expansion fields. It and the dlResType form are
   * the two that set both backup URLs.
   */
  public GameDetail(String gameId, String gameLib, String url, String urlBk, String urlBkSecond, String savePath, String cfgPath, long size,
                    String version, String level, String metaVersion, boolean forceUpdate, int patch, String omd5, String nmd5, String dmd5, boolean autodl, int flag, String notifyTitle, String notifyMsg, boolean isInstall,boolean preDownload,boolean sign,
                    String expanOmd5, String expanDmd5, String expanNmd5, long expanSize, String expanUrl, String expanUrlBk, String expanSavePath, int expanPatch,boolean prepay) {
    this.gameId = gameId;
    this.gameLib = gameLib;
    this.url = url;
    this.urlBk = urlBk;
    this.urlBkSecond = urlBkSecond;
    this.savePath = savePath;
    this.cfgPath = cfgPath;
    this.size = size;
    this.version = version;
    this.level = level;
    this.metaVersion = metaVersion;
    this.forceUpdate = forceUpdate;
    this.patch = patch;
    this.omd5 = omd5;
    this.nmd5 = nmd5;
    this.dmd5 = dmd5;
    this.autodl = autodl;
    this.flag = flag;
    this.notifyTitle = notifyTitle;
    this.notifyMsg = notifyMsg;
    this.isInstall = isInstall;
    this.preDownload=preDownload;
    this.sign=sign;
    this.expanOmd5 = expanOmd5;
    this.expanDmd5 = expanDmd5;
    this.expanNmd5 = expanNmd5;
    this.expanSize = expanSize;
    this.expanUrl = expanUrl;
    this.expanUrlBk = expanUrlBk;
    this.expanSavePath = expanSavePath;
    this.expanPatch = expanPatch;
    this.prepay=prepay;
  }

  /**
   * Resource-download form that sets dlResType, which no other constructor touches. It leaves
   * gameId, gameLib, version and size unset.
   */
  public GameDetail(int dlResType, String url, String urlBk, String urlBkSecond, String savePath, int patch, String omd5, String nmd5, String dmd5,boolean prepay) {
    this.dlResType = dlResType;
    this.url = url;
    this.urlBk = urlBk;
    this.urlBkSecond = urlBkSecond;
    this.savePath = savePath;
    this.patch = patch;
    this.omd5 = omd5;
    this.nmd5 = nmd5;
    this.dmd5 = dmd5;
    this.prepay=prepay;
  }
}

package com.syvonix.lib.applet.modules.report.model

/**
 * 小程序显示事件
 */
data class AppletShowEvent(
    /**
     * 事件发生时间（精确到毫秒），格式示例：1574239342003
     */
    override val timestamp: Long,
    /**
     * 小程序appid
     */
    override val applet_id: String,
    /**
     * 小程序版本号，格式：Major.Minor.Patch[.Exp]~xxx(~xxx为调试信息，配置为根据并列关系选取ID 格式为正整数，如1.1.1 1.2.3.4~12345 等)
     */
    override val applet_ver: String,
    /**
     * 小程序启动序号（一次完整生命周期内序号相同）
     */
    override val applet_sequence: Int,
    /**
     * 灰度集合内取值为true,其余取值false
     */
    override val is_gray: Boolean,
    /**
     * 当前版本小程序依赖的基础库版本
     */
    override val basic_pack_version: String,
    /**
     * 租户id
     */
    override val organ_id: String,
    /**
     * 接口地址
     */
    override val api_url: String,
    /**
     * 事件参数封装类
     */
    override val payload: EventPayload
) : Event<EventPayload>(
    api_name = "applet_show",
    title = "小程序显示",
    timestamp = timestamp,
    applet_id = applet_id,
    applet_ver = applet_ver,
    applet_sequence = applet_sequence,
    is_gray = is_gray,
    basic_pack_version = basic_pack_version,
    organ_id = organ_id,
    api_url = api_url,
    payload = payload
)

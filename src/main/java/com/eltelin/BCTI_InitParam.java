package com.eltelin;

/**
* @summary 初始化参数
* @remark
*/
public final class BCTI_InitParam {
    // String
    public String perpetualdirectory;        // (可选)保存配置信息的目录路径
                                             // （不建议与下面的workdirectory和tmpdirectory一样，所以建议perpetualdirectory和workdirectory的目录结构如下：/User/localuser/BOSPerDir/和/User/localuser/BOSWorkDir）
    public String workdirectory;             // (必需)运行时的工作目录
    public String tmpdirectory;              // (可选)临时目录
    public String clientprofile;             // (可选)客户端配置，可以使用文件或者直接传入
    public String chipprofile;               // (可选)硬件信息描述，可以使用文件或者直接传入
    public String playerprofile;             // (可选)播放器配置信息，可以使用文件或者直接传入
    /**
     * device_id, oem_name and terminal_type are marked required, but nothing in this class
     * enforces it.
     */
    public String device_id;                 // (必需)设备号
    public String oem_name;                  // (必需)Oem标识，由内容提供商提供
    public String terminal_type;                // (必需)终端号
    // int
    public int ipversion;                    // (必需)ip方式（0:ipv4; 1:ip6 ;2:ipv4+ipv6双栈）
    /**
     * Unset int fields read 0, which here selects SSL rather than the -1 IP:port mode, so set both
     * terminal kinds explicitly.
     */
    public int nTerminalKind_Default;        // (必需)默认（兼容模式）：终端种类（协议中CS_00_core_get_server_ip.xsd文件中的<xs:element name="terminal_kind" 节点取值） -1：采用IP：端口（默认） 0：安全套接字 SSL 1：安全传输协议 STP 2：Http 流
    public int nTerminalKind_QueryPlayUrl;   // (必需)获取播放地址接口（QueryPlayUrl）的终端种类（协议中CS_00_core_get_server_ip.xsd文件中的<xs:element name="terminal_kind" 节点取值）
                                             // -1：采用IP：端口（默认）0：安全套接字 SSL 1：安全传输协议 STP 2：Http 流
                                             
                                             // (可选)缓存文件最大值
    public int cachesize;                    // 单位：M（兆）字节，取值范围：（10，2147483647M），缺省为1000M。
}

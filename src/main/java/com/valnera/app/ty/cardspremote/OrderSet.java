/*
 * Holds the device protocol constants: the service FFF0 and characteristic FFF1 UUIDs, fixed byte
 * commands written to FFF1, and uppercase hex prefixes that FFF1 notifications are matched
 * against. MainActivity enables notifications on FFF1 and sends write_synchronize once they are
 * active. It then converts each notification to uppercase hex and tests it with startsWith against
 * these strings. Every field is public, static and not final, so callers receive these same array
 * instances, and changing an element changes that command for every later write.
 */
package com.valnera.app.ty.cardspremote;

import java.util.UUID;

public class OrderSet {
    /*************************************** 蓝牙服务开始 ***************************************/
    public static UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     *FFF0
     *   FFF1 写入/通知
     */
    public static UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     *广播
     */
    public static String mManufactureData="5A440002";

    /*************************************** 蓝牙服务结束 ***************************************/
    /*************************************** 写  入  命  令 开 始 ***************************************/
    /**
     *开关机
     */
    public static byte[] write_power={0x01,0x01};

    /**
     *同步蓝牙状态
     */
    public static byte[] write_synchronize={0x01,0x03};
    /**
     *1号工位
     */
    public static byte[] write_station1={0x02,0x01};
    /**
     *2号工位
     */
    public static byte[] write_station2={0x02,0x02};
    /**
     *3号工位
     */
    public static byte[] write_station3={0x02,0x03};
    /**
     *4号工位
     */
    public static byte[] write_station4={0x02,0x04};
    /**
     *5号工位
     */
    public static byte[] write_station5={0x02,0x05};
    /**
     *6号工位
     */
    public static byte[] write_station6={0x02,0x06};
    /**
     *上一首
     */
    public static byte[] write_last_music={0x03,0x01};
    /**
     *下一首
     */
    public static byte[] write_next_music={0x03,0x02};
    /**
     *降十首
     */
    public static byte[] write_last_ten={0x03,0x03};
    /**
     *加十首
     */
    public static byte[] write_next_ten={0x03,0x04};

    /**
     *选择减
     */
    public static byte[] write_sel_sub={0x04,0x01};
    /**
     *选择加
     */
    public static byte[] write_sel_add={0x04,0x02};
    /**
     *音量
     */
    public static byte[] write_volume={0x04,0x03,0x00};

    /**
     *时钟
     */
    public static byte[] write_clk={0x06,0x01};
    /**
     *波段
     */
    public static byte[] write_band={0x07,0x01};
    /**
     *模式切换
     */
    public static byte[] write_mode={0x08,0x01};
    /**
     * Shares the group byte 0x08 with write_mode and differs only in the second byte. Its two
     * bytes, written in hex, match notice_mode_ch1, so the command and its notice share the same
     * pair.
     */
    public static byte[] write_mode_ch1={0x08,0x06};//切换到AUX1
    /**
     * Like write_mode_ch1 but with second byte 0x07, which matches notice_mode_ch2.
     */
    public static byte[] write_mode_ch2={0x08,0x07};//切换到AUX2

    /**
     * 静音
     */
    public static byte[] write_mute={0x09,0x01};
    /**
     * 低音
     */
    public static byte[] write_bass={0x0a,0x01,0x00};
    /**
     * 高音
     */
    public static byte[] write_treble={0x0a,0x02,0x00};
    /**
     * 左右
     */
    public static byte[] write_bal={0x0a,0x03,0x00};
    /**
     * 前后
     */
    public static byte[] write_fad={0x0a,0x04,0x00};
    /**
     * 均衡
     */
    public static byte[] write_eq_value={0x0a,0x05,0x00,0x00};
    /**
     * 复位
     */
    public static byte[] write_reset={0x0a,0x06};
    /**
     * 标准模式
     */
    public static byte[] write_eq_style_normal={0x0b,0x00};
    /**
     * 流行模式
     */
    public static byte[] write_eq_style_pop={0x0b,0x01};
    /**
     * 摇滚模式
     */
    public static byte[] write_eq_style_rock={0x0b,0x02};
    /**
     * 爵士模式
     */
    public static byte[] write_eq_style_jazz={0x0b,0x03};
    /**
     * 古典模式
     */
    public static byte[] write_eq_style_classic={0x0b,0x04};
    /**
     * USER模式
     */
    public static byte[] write_eq_style_user={0x0b,0x05};

    /*************************************** 写 入  命  令 结 束 ***************************************/
    /*************************************** 固  定  通  知 开 始 ***************************************/
    /**
     * 音量
     */
    public static String notice_volume="0403";
    /**
     * 关机
     */
    public static String notice_off="0800";
    /**
     * USB
     */
    public static String notice_usb="0802";
    /**
     * SDCARD
     */
    public static String notice_sdcard="0803";
    /**
     * FM
     */
    public static String notice_fm="0804";
    /**
     * 蓝牙
     */
    public static String notice_bt="0805";
    /**
     * AUX
     */
    public static String notice_aux="0806";
    /**
     * Has the same string as notice_aux, so a startsWith test cannot tell the two apart. Which
     * name applies depends only on which constant the caller checks.
     */
    public static String notice_mode_ch1="0806";//AUX1
    /**
     * Matches the hex of write_mode_ch2's bytes, 0x08 and 0x07.
     */
    public static String notice_mode_ch2="0807";//AUX2

    /**
     * 取消静音
     */
    public static String notice_mute_off="090100";
    /**
     * 静音
     */
    public static String notice_mute_on="090101";

    /**
     * 低音
     */
    public static String notice_bass="0A01";
    /**
     * 高音
     */
    public static String notice_treble="0A02";
    /**
     * 左右
     */
    public static String notice_bal="0A03";
    /**
     * 前后
     */
    public static String notice_fad="0A04";
    /**
     * 均衡
     */
    public static String notice_eq_value="0A05";
    /**
     * 复位
     */
    public static String notice_reset="0A06";
    /**
     * EQ均衡模式切换
     */
    public static String notice_eq_total="0A07";
    /**
     * 标准模式
     */
    public static String notice_eq_style_normal="0B00";
    /**
     * 流行模式
     */
    public static String notice_eq_style_pop="0B01";
    /**
     * 摇滚模式
     */
    public static String notice_eq_style_rock="0B02";
    /**
     * 爵士模式
     */
    public static String notice_eq_style_jazz="0B03";
    /**
     * 古典模式
     */
    public static String notice_eq_style_classic="0B04";
    /**
     * USER模式
     */
    public static String notice_eq_style_user="0B05";
    /**
     * 当前音乐的名称
     */
    public static String notice_current_music_name_unicode="0C01";
    /**
     * Starts with notice_current_music_name_unicode, so a startsWith test for the shorter prefix
     * also matches this string. A caller that must tell them apart has to test this one first.
     */
    public static String notice_current_music_name_unicode_stop="0C010000";
    /**
     * 频率
     */
    public static String notice_frequency="0D01";
    /**
     * EQ1、EQ2
     */
    public static String notice_eq_dsp="D001";
    /**
     * 公司
     */
    public static String notice_company="0F01";

    /*************************************** 固  定  通  知 结 束 ***************************************/
    /**
     * 公司
     */
    public static String company = "TIANYU";

    /**
     * 均衡模式切换
     */
    public static int EQ_DEFAULT=0x01;
    /**
     * EQ_DEFAULT (0x01) and EQ_DSP (0x02) are plain int selectors, not byte commands or hex
     * prefixes. They are compared as numbers rather than passed to writeCharacteristic or matched
     * with startsWith.
     */
    public static int EQ_DSP=0x02;
}

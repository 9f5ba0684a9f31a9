/*
 * Collects the enums and two callback interfaces shared across the device manager, covering device
 * kinds, connection and Bluetooth states, operation result codes, measurement units and modes, and
 * feature options for scales, rulers, kitchen scales and jump ropes. Several enums carry an
 * explicit int code, returned by getValue, with a static lookup that maps a code back to a
 * constant. Most of those lookups return null for an unlisted code, but ICBFAType falls back to
 * ICBFATypeRev instead. The enums without codes carry meaning only through their constants, though
 * many of their trailing comments list hex codes that equal each constant's declaration position.
 */
package cn.galvilio.icdevicemanager.model.other;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * Acts only as a namespace and holds no state; nested enums and interfaces are static by language
 * rules, so they are referenced as ICConstant.X.
 */
public class ICConstant {
    /**
     * 设备蓝牙状态
     */
    public enum ICBleState {
        ICBleStateUnknown,
        ICBleStateUnsupported,
        ICBleStateUnauthorized,
        ICBleStatePoweredOff,
        ICBleStatePoweredOn,
        ICBleStateException
    }

    /**
     * 设备类型
     */
    public enum ICDeviceType {
        /**
         * ICScanDeviceInfo.type holds one of these values.
         */
        ICDeviceTypeUnKnown,
        ICDeviceTypeWeightScale,            //体重秤
        ICDeviceTypeFatScale,               //脂肪秤
        ICDeviceTypeFatScaleWithTemperature,   //脂肪秤带体温
        ICDeviceTypeKitchenScale,           //厨房秤
        ICDeviceTypeRuler,                   //身高尺
        ICDeviceTypeBalance,
        ICDeviceTypeSkip,                //跳绳
        ICDeviceTypeHR,                //心率
    }

    /**
     * 设备子类型
     */
    public enum ICDeviceSubType {
        /**
         * One flat list shared by every device kind: scale, height and jump-rope variants sit side
         * by side, and nothing here limits which subtype may go with which ICDeviceType.
         */
        ICDeviceSubTypeDefault,        //默认类型
        ICDeviceSubTypeEightElectrode,        //八电极
        ICDeviceSubTypeHeight,        //身高
        ICDeviceSubTypeEightElectrode2,        //八电极,混合阻抗
        ICDeviceSubTypeScaleDual,    //单脚秤 双脚秤
        ICDeviceSubTypeLightEffect,    //跳绳灯效
        ICDeviceSubTypeColor,        //跳绳灯效-彩色
        ICDeviceSubTypeSound,        //跳绳灯效-声音
        ICDeviceSubTypeLightAndSound,        //跳绳灯效-声光
        ICDeviceSubTypeBaseSt,        //标准模式
        ICDeviceSubTypeRopeS2,    //智能跳绳S2

    }


    /**
     * 设备连接状态
     */
    public enum ICDeviceConnectState {
        ICDeviceConnectStateConnected,
        ICDeviceConnectStateDisconnected,
    }

    //设备通信方式
    public enum ICDeviceCommunicationType {
        /**
         * ICScanDeviceInfo.communicationType holds one of these values.
         */
        ICDeviceCommunicationTypeUnknown,        //未知
        ICDeviceCommunicationTypeConnect,        //连接
        ICDeviceCommunicationTypeBroadcast,        //广播
    }

    //添加设备回调错误码
    public enum ICAddDeviceCallBackCode {
        /**
         * Exactly one success value; each of the other three names why an add was refused, and
         * ICAddDeviceCallBack delivers it together with the device.
         */
        ICAddDeviceCallBackCodeSuccess,        //添加成功
        ICAddDeviceCallBackCodeFailedAndSDKNotInit,        //添加失败-未初始化
        ICAddDeviceCallBackCodeFailedAndExist,            //添加失败-已存在
        ICAddDeviceCallBackCodeFailedAndDeviceParamError,    //添加失败-设备参数错误
    }

    //移除设备回调错误码
    public enum ICRemoveDeviceCallBackCode {
        /**
         * Mirrors the add codes, except that a remove fails when the device is absent rather than
         * when it already exists.
         */
        ICRemoveDeviceCallBackCodeSuccess,                    //移除成功
        ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,        //移除失败-未初始化
        ICRemoveDeviceCallBackCodeFailedAndNotExist,        //移除失败-不存在
        ICRemoveDeviceCallBackCodeFailedAndDeviceParamError,    //移除失败-设备参数错误
    }

    //设备设置回调错误码
    public enum ICSettingCallBackCode {
        /**
         * Only ICSettingCallBackCodeSuccess means success; each of the other seven names a
         * distinct failure reason.
         */
        ICSettingCallBackCodeSuccess,                    //成功
        ICSettingCallBackCodeSDKNotInit,                //SDK未初始化
        ICSettingCallBackCodeSDKNotStart,                //SDK未启动
        ICSettingCallBackCodeDeviceNotFound,            //设备不存在
        ICSettingCallBackCodeFunctionIsNotSupport,        //功能不支持
        ICSettingCallBackCodeDeviceDisConnected,        //设备未连接
        ICSettingCallBackCodeInvalidParameter,            //参数错误
        ICSettingCallBackCodeFailed,                    //设置失败
    }


    /**
     * 设备体重计量单位
     */
    public enum ICWeightUnit {
        /**
         * Codes 0 to 3 equal the declaration positions, so here getValue() matches ordinal().
         */
        ICWeightUnitKg(0),
        ICWeightUnitLb(1),
        ICWeightUnitSt(2),
        ICWeightUnitJin(3);

        private final int value;

        ICWeightUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the built-in valueOf(String), and an int argument picks this one. For example,
         * valueOf(2) gives ICWeightUnitSt, while valueOf(4) or valueOf(-1) gives null, so callers
         * must check for null.
         */
        public static ICWeightUnit valueOf(int value) {
            switch (value) {
                case 0:
                    return ICWeightUnitKg;
                case 1:
                    return ICWeightUnitLb;
                case 2:
                    return ICWeightUnitSt;
                case 3:
                    return ICWeightUnitJin;
            }
            return null;
        }
    }

    /**
     * 身高比例尺测量单位
     */
    public enum ICRulerUnit {
        /**
         * Codes start at 0x01, so they are one above the ordinal: ICRulerUnitCM has ordinal 0 but
         * value 1.
         */
        ICRulerUnitCM(0x01),            //测量单位cm
        ICRulerUnitInch(0x02),            //测量单位英寸
        ICRulerUnitFtInch(0x03),        //测量单位英尺
        ;


        private final int value;

        ICRulerUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Because codes start at 1, valueOf(0) returns null, as does any value above 3.
         */
        public static ICRulerUnit valueOf(int value) {
            switch (value) {
                case 0x01:
                    return ICRulerUnitCM;
                case 0x02:
                    return ICRulerUnitInch;
                case 0x03:
                    return ICRulerUnitFtInch;
            }
            return null;
        }

    }

    /**
     * 身高比例尺测量模式
     */
    public enum ICRulerMeasureMode {
        /**
         * Codes 0x01 and 0x02 are sent as getValue(), not as the ordinal.
         */
        ICRulerMeasureModeLength(0x01),        //长度
        ICRulerMeasureModeGirth(0x02),        //围度
        ;

        private final int value;

        ICRulerMeasureMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 1 or 2 returns null.
         */
        public static ICRulerMeasureMode valueOf(int value) {
            switch (value) {
                case 0x01:
                    return ICRulerMeasureModeLength;
                case 0x02:
                    return ICRulerMeasureModeGirth;
            }
            return null;
        }
    }

    /**
     * 身高比例尺测量部位
     */
    public enum ICRulerBodyPartsType {
        /**
         * Codes run 0x01 through 0x07 without gaps, each one above the ordinal.
         */
        ICRulerPartsTypeShoulder(0x01),                //肩宽,肩围
        ICRulerPartsTypeBicep(0x02),                //二头肌
        ICRulerPartsTypeChest(0x03),                    //胸围
        ICRulerPartsTypeWaist(0x04),                    //腰围
        ICRulerPartsTypeHip(0x05),                    //臀围
        ICRulerPartsTypeThigh(0x06),                //大腿
        ICRulerPartsTypeCalf(0x07),                    //小腿
        ;

        private final int value;

        ICRulerBodyPartsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, valueOf(0x05) gives ICRulerPartsTypeHip, while 0x00 or 0x08 gives null.
         */
        public static ICRulerBodyPartsType valueOf(int value) {
            switch (value) {
                case 0x01:
                    return ICRulerPartsTypeShoulder;
                case 0x02:
                    return ICRulerPartsTypeBicep;
                case 0x03:
                    return ICRulerPartsTypeChest;
                case 0x04:
                    return ICRulerPartsTypeWaist;
                case 0x05:
                    return ICRulerPartsTypeHip;
                case 0x06:
                    return ICRulerPartsTypeThigh;
                case 0x07:
                    return ICRulerPartsTypeCalf;
            }
            return null;
        }
    }

    /**
     * 性别
     */
    public enum ICSexType {
        /**
         * ICSexTypeUnknown comes first, so it is ordinal 0 and the two known sexes are 1 and 2.
         */
        ICSexTypeUnknown,
        ICSexTypeMale,        //男
        ICSexTypeFemal        //女
    }

    /**
     * 厨房秤测量单位
     */
    public enum ICKitchenScaleUnit {
        /**
         * Codes start at 0x00 and match the declaration positions, unlike the ruler enums.
         */
        ICKitchenScaleUnitG(0x00),//克(g)
        ICKitchenScaleUnitMl(0x01),//毫升(ml)
        ICKitchenScaleUnitLb(0x02),//磅(lb)
        ICKitchenScaleUnitOz(0x03),//盎司(oz)
        ICKitchenScaleUnitMg(0x04),//毫克
        ICKitchenScaleUnitMlMilk(0x05),//毫升(牛奶)
        ICKitchenScaleUnitFlOzWater(0x06),//液盎司(water)
        ICKitchenScaleUnitFlOzMilk(0x07),//液盎司(milk)
        ;

        private final int value;

        ICKitchenScaleUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This lookup is named value rather than valueOf, unlike the other coded enums here. For
         * example, value(6) gives ICKitchenScaleUnitFlOzWater, and value(8) gives null.
         */
        public static ICKitchenScaleUnit value(int value) {

            switch (value) {
                case 0:
                    return ICKitchenScaleUnitG;
                case 1:
                    return ICKitchenScaleUnitMl;
                case 2:
                    return ICKitchenScaleUnitLb;
                case 3:
                    return ICKitchenScaleUnitOz;
                case 4:
                    return ICKitchenScaleUnitMg;
                case 5:
                    return ICKitchenScaleUnitMlMilk;
                case 6:
                    return ICKitchenScaleUnitFlOzWater;
                case 7:
                    return ICKitchenScaleUnitFlOzMilk;
            }

            return null;
        }
    }

    /**
     * 厨房秤营养成分类型
     */
    public enum ICKitchenScaleNutritionFactType {
        /**
         * Holds eight nutrients, each in two forms, a Total variant and a plain one, for 16
         * constants in all; the calorie pair comes first, then all the Total forms, then the plain
         * ones.
         */
        ICKitchenScaleNutritionFactTypeCalorie,//卡路里 热量
        ICKitchenScaleNutritionFactTypeTotalCalorie,//卡路里 总热量
        ICKitchenScaleNutritionFactTypeTotalFat,//总脂肪
        ICKitchenScaleNutritionFactTypeTotalProtein,//总蛋白
        ICKitchenScaleNutritionFactTypeTotalCarbohydrates,//总碳水化合物
        ICKitchenScaleNutritionFactTypeTotalFiber,//总纤维
        ICKitchenScaleNutritionFactTypeTotalCholesterd,//总胆固醇
        ICKitchenScaleNutritionFactTypeTotalSodium,//总钠
        ICKitchenScaleNutritionFactTypeTotalSugar,//总糖
        ICKitchenScaleNutritionFactTypeFat,//脂肪
        ICKitchenScaleNutritionFactTypeProtein,//蛋白
        ICKitchenScaleNutritionFactTypeCarbohydrates,//碳水化合物
        ICKitchenScaleNutritionFactTypeFiber,//纤维
        ICKitchenScaleNutritionFactTypeCholesterd,//胆固醇
        ICKitchenScaleNutritionFactTypeSodium,//钠
        ICKitchenScaleNutritionFactTypeSugar,//糖
    }

    /**
     * 体脂算法类型，未知取值按保留处理
     */
    public enum ICBFAType {
        /**
         * The codes are not contiguous (0x01, 0x02, 0x08, 0x0A, 0x11, 0x17, 0x18), and the two
         * sentinels 100 and 101 sit well outside that range.
         */
        ICBFATypeWLA02(0x01),
        ICBFATypeWLA03(0x02),
        ICBFATypeWLA09(0x08),
        ICBFATypeWLA11(0x0A),
        ICBFATypeWLA18(0x11),
        ICBFATypeWLA24(0x17),
        ICBFATypeWLA25(0x18),
        ICBFATypeUnknown(100),//未知
        ICBFATypeRev(101),//保留
        ;

        private final int value;

        ICBFAType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Never returns null: any unlisted code, including 100, yields ICBFATypeRev, so
         * ICBFATypeUnknown is never produced by this lookup. For example, valueOf(0x0A) gives
         * ICBFATypeWLA11, and valueOf(0x03) gives ICBFATypeRev.
         */
        public static ICBFAType valueOf(int value) {
            switch (value) {
                case 0x01:
                    return ICBFATypeWLA02;
                case 0x02:
                    return ICBFATypeWLA03;
                case 0x08:
                    return ICBFATypeWLA09;
                case 0x0A:
                    return ICBFATypeWLA11;
                case 0x11:
                    return ICBFATypeWLA18;
                case 0x17:
                    return ICBFATypeWLA24;
                case 0x18:
                    return ICBFATypeWLA25;
            }
            return ICBFATypeRev;
        }
    }

    /**
     * 人群类型
     */
    public enum ICPeopleType {
        /**
         * Only two values, with no unknown entry, so ordinal 0 is the normal group.
         */
        ICPeopleTypeNormal,//普通人
        ICPeopleTypeSportman,//运动
    }

    /**
     * 测量步骤
     */
    public enum ICMeasureStep {
        /**
         * Declared in the order the steps' own comments describe, running from weight through
         * impedance and heart rate to completion.
         */
        ICMeasureStepMeasureWeightData,//测量体重数据
        ICMeasureStepMeasureCenterData,//测量重心数据
        ICMeasureStepAdcStart,//开始测量阻抗
        ICMeasureStepAdcResult,//测量阻抗结果
        ICMeasureStepHrStart,//开始测量心率
        ICMeasureStepHrResult,//测量心率结果
        ICMeasureStepMeasureOver,//测量完成
    }

    /**
     * 跳绳模式
     */
    public enum ICSkipMode {
        /**
         * The hex codes in the trailing comments equal each constant's declaration position.
         */
        ICSkipModeFreedom,      //0x00默认模式
        ICSkipModeTiming,       //0x01计时
        ICSkipModeCount,        //0x02计数
        ICSkipModeInterruptTime,        //0x03 间隔时间休息
        ICSkipModeInterruptCount,        //0x04 间隔次数休息

    }

    /**
     * 升级消息类型
     */
    public enum ICUpgradeStatus {
        /**
         * One success value, one in-progress value and three failure values, two of which give a
         * specific cause.
         */
        ICUpgradeStatusSuccess,//成功
        ICUpgradeStatusUpgrading,//正在升级
        ICUpgradeStatusFail,//失败
        ICUpgradeStatusFailFileInvalid,//文件无效
        ICUpgradeStatusFailNotSupport,//不支持
    }

    /**
     * 配网设置
     */
    public enum ICConfigWifiState {
        /**
         * Apart from success and the two in-progress connecting states, each value names a failure
         * cause.
         */
        ICConfigWifiStateSuccess,//成功
        ICConfigWifiStateWifiConnecting,//wifi连接中
        ICConfigWifiStateServerConnecting,//服务器连接中
        ICConfigWifiStateWifiConnectFail,//wifi连接失败
        ICConfigWifiStateServerConnectFail,//服务器连接失败
        ICConfigWifiStatePasswordFail,//密码错误
        ICConfigWifiStateFail,//配置失败
    }

    /**
     * 跳绳灯效模式
     */
    public enum ICSkipLightMode {
        /**
         * As with the other jump-rope enums, the commented codes 0x00 to 0x06 follow declaration
         * order.
         */
        ICSkipLightModeNone,//0x00 无
        ICSkipLightModeRPM,//0x01 模式1
        ICSkipLightModeTimer,//0x02 模式2
        ICSkipLightModeCount,//0x03 模式3
        ICSkipLightModePercent,//0x04 模式4
        ICSkipLightModeTripRope,//0x05 模式5
        ICSkipLightModeMeasuring,//0x06 模式6
    }

    /**
     * 跳绳状态
     */
    public enum ICSkipStatus {
        /**
         * Has no numeric codes, only three named states.
         */
        ICSkipStatusJumping,
        ICSkipStatusJumpOver,
        ICSkipStatusRest,
    }

    /**
     * 跳绳语音提示类型
     */
    public enum ICSkipSoundType {
        /**
         * The commented codes 0x00 to 0x02 follow declaration order, with None first.
         */
        ICSkipSoundTypeNone,//0x00  无
        ICSkipSoundTypeFemale,//0x01 女
        ICSkipSoundTypeMale,//0x02 男
    }

    /**
     * 跳绳语音提示模式
     */
    public enum ICSkipSoundMode {
        /**
         * None comes first here as well, matching code 0x00.
         */
        ICSkipSoundModeNone,//0x00 无
        ICSkipSoundModeTime,//0x01 时间模式
        ICSkipSoundModeCount,//0x02 计数模式
    }

    /**
     * OTA模式
     */
    public enum ICOTAMode {
        /**
         * Auto is 0x00, and the numbered modes follow at 0x01 to 0x03.
         */
        ICOTAModeAuto,//0x00 自动
        ICOTAMode1,//0x01 模式1
        ICOTAMode2,//0x02 模式2
        ICOTAMode3,//0x03 模式3
    }

    /**
     * SDK模式
     */
    public enum ICSDKMode {
        /**
         * Default is 0x00, and the competitive mode is 0x01.
         */
        ICSDKModeDefault,//0x00 默认
        ICSDKModeCompetitive,//0x01 竞技模式
    }

    /**
     * BMI分析标准
     */
    public enum ICBMIStandard {
        /**
         * The commented codes 0x00 to 0x02 follow declaration order.
         */
        ICBMIStandardWHO,//0x00 WHO
        ICBMIStandardASIA,//0x01 ASIA
        ICBMIStandardCN,//0x02 CN
    }

    /**
     * 血压计计算法
     */
    public enum ICBPMType {
        /**
         * Holds a single constant, so its only possible value is the default.
         */
        ICBPMTypeDefault,//0x00 默认
    }


    /**
     * 体重秤语音
     */
    public enum ICScaleSoundMode {
        /**
         * None is 0x00, followed by the two language choices.
         */
        ICScaleSoundModeNone,//0x00 none
        ICScaleSoundModeCN,//0x01 中文
        ICScaleSoundModeEN,//0x02 英文
    }


    /**
     * Has a single abstract method, so it can be supplied as a lambda; it reports an add outcome
     * as an ICAddDeviceCallBackCode alongside the device.
     */
    public interface ICAddDeviceCallBack {
        void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
    }

    /**
     * The remove counterpart of ICAddDeviceCallBack, also usable as a lambda, and carries an
     * ICRemoveDeviceCallBackCode.
     */
    public interface ICRemoveDeviceCallBack {
        void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
    }

}

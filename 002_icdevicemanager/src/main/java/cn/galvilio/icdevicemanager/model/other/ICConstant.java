package cn.galvilio.icdevicemanager.model.other;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

public class ICConstant {

//############################################## enum ##############################################
	public enum ICDeviceType {
		ICDeviceTypeUnKnown,/*< 没有定义的 */
		ICDeviceTypeWeightScale,/*< 体重秤 */
		ICDeviceTypeFatScale,/*< 脂肪秤 */
		ICDeviceTypeFatScaleWithTemperature,/*< 婴儿秤（有温度测量) */
		ICDeviceTypeKitchenScale,/*< 厨房秤 */
		ICDeviceTypeRuler,/*< 软尺 */
		ICDeviceTypeBalance,/*< 天平 */
		ICDeviceTypeSkip,/*< 跳绳 */
	};

	public enum ICBleState {
		ICBleStateUnknown, //< The current state of the ble is unknown.
		ICBleStateUnsupported,//< Unsupported bluetooth.
		ICBleStateUnauthorized, //< Unauthorized use of bluetooth.
		ICBleStatePoweredOff,  //< 已经关闭
		ICBleStatePoweredOn,  //< 已经开启
		ICBleStateException,  //异常
	};

	public enum ICDeviceSubType {
		ICDeviceSubTypeDefault,/*< 默认 */
		ICDeviceSubTypeEightElectrode,/*< 八电极*/
		ICDeviceSubTypeHeight,/*< 测量身高*/
		ICDeviceSubTypeEightElectrode2,/*< 8电极2 */
		ICDeviceSubTypeScaleDual,/*< 双体重秤*/
		ICDeviceSubTypeLightEffect,/*< 带灯效秤 */
		ICDeviceSubTypeColor,/*< 彩图 */
	};

	public enum ICDeviceCommunicationType {
		ICDeviceCommunicationTypeUnknown,/*< 未知*/
		ICDeviceCommunicationTypeConnect,/*< 连接*/
		ICDeviceCommunicationTypeBroadcast,/*< 广播*/
	};

	public enum ICDeviceConnectState {
		ICDeviceConnectStateConnected,/*< 连接成功*/
		ICDeviceConnectStateDisconnected,/*< 连接断开*/
	};

	public interface ICAddDeviceCallBack{
		void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
	}

	public enum ICAddDeviceCallBackCode {
		ICAddDeviceCallBackCodeSuccess,/** 添加设备成功 */
		ICAddDeviceCallBackCodeFailedAndSDKNotInit,/** 添加设备失败, SDK没有初始化 */
		ICAddDeviceCallBackCodeFailedAndExist,/** 添加设备失败, 已经存在 */
		ICAddDeviceCallBackCodeFailedAndDeviceParamError,/** 添加设备失败, 设备参数错误 */
	};

	public interface ICRemoveDeviceCallBack {
		void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
	}

	public enum ICRemoveDeviceCallBackCode {
		ICRemoveDeviceCallBackCodeSuccess,/** 移除设备成功 */
		ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,/** 移除设备失败, SDK没有初始化 */
		ICRemoveDeviceCallBackCodeFailedAndNotExist,/** 移除设备失败,设备未添加 */
		ICRemoveDeviceCallBackCodeFailedAndDeviceParamError,/** 移除设备失败, 设备参数错误 */
	};

	public enum ICSettingCallBackCode {
		ICSettingCallBackCodeSuccess,/** 操作成功 */
		ICSettingCallBackCodeSDKNotInit,/** SDK未初始化 */
		ICSettingCallBackCodeSDKNotStart,/** SDK未启动 */
		ICSettingCallBackCodeDeviceNotFound,/** 设备未找到 */
		ICSettingCallBackCodeFunctionIsNotSupport,/** 接口不支持 */
		ICSettingCallBackCodeDeviceDisConnected,/** 设备未连接 */
		ICSettingCallBackCodeInvalidParameter,/** 参数无效 */
		ICSettingCallBackCodeFailed,/** 操作失败, */
	};

	public enum ICWeightUnit {
		ICWeightUnitKg(0),//( Unit: kg, value: 0 )
		ICWeightUnitLb(1),//( Unit: lb, value: 1 )
		ICWeightUnitSt(2),//( Unit: st, value: 2 )
		ICWeightUnitJin(3);//( Unit: Jin, value: 3 )

		private final int value;

		ICWeightUnit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICWeightUnit valueOf(int unitValue) {
			switch (unitValue) {
				case 0:
					return ICWeightUnitKg;
				case 1:
					return ICWeightUnitLb;
				case 2:
					return ICWeightUnitSt;
				case 3:
					return ICWeightUnitJin;
				default:
					return null;
			}
		}
	}

	public enum ICRulerUnit {
		ICRulerUnitCM(1),//( Unit: cm, value: 1 )
		ICRulerUnitInch(2),//( Unit: Inch, value: 2 )
		ICRulerUnitFtInch(3);//( Unit: Ft+in, value: 3 )

		private final int value;

		ICRulerUnit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICRulerUnit valueOf(int unitValue) {
			switch (unitValue) {
				case 1:
					return ICRulerUnitCM;
				case 2:
					return ICRulerUnitInch;
				case 3:
					return ICRulerUnitFtInch;
				default:
					return null;
			}
		}
	}

	public enum ICRulerMeasureMode {
		ICRulerMeasureModeLength(1),//( Mode: Length, value: 1 )
		ICRulerMeasureModeGirth(2);//( Mode: Girth, value: 2 )

		private final int value;

		ICRulerMeasureMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICRulerMeasureMode valueOf(int unitValue) {
			switch (unitValue) {
				case 1:
					return ICRulerMeasureModeLength;
				case 2:
					return ICRulerMeasureModeGirth;
				default:
					return null;
			}
		}
	}

	public enum ICRulerBodyPartsType {
		ICRulerPartsTypeShoulder(1),
		ICRulerPartsTypeBicep(2),
		ICRulerPartsTypeChest(3),
		ICRulerPartsTypeWaist(4),
		ICRulerPartsTypeHip(5),
		ICRulerPartsTypeThigh(6),
		ICRulerPartsTypeCalf(7);

		private final int value;

		ICRulerBodyPartsType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICRulerBodyPartsType valueOf(int unitValue) {
			switch (unitValue) {
				case 1:
					return ICRulerPartsTypeShoulder;
				case 2:
					return ICRulerPartsTypeBicep;
				case 3:
					return ICRulerPartsTypeChest;
				case 4:
					return ICRulerPartsTypeWaist;
				case 5:
					return ICRulerPartsTypeHip;
				case 6:
					return ICRulerPartsTypeThigh;
				case 7:
					return ICRulerPartsTypeCalf;
				default:
					return null;
			}
		}
	}

	public enum ICSexType {
		ICSexTypeUnknown,
		ICSexTypeMale,//男
		ICSexTypeFemal, //女
	};


	public enum ICKitchenScaleUnit {
		ICKitchenScaleUnitG(0),//. g. unit value: 0
		ICKitchenScaleUnitMl(1),//. ml. unit   value: 1
		ICKitchenScaleUnitLb(2),//. lb: oz. unit   value: 2   (1 lb = 16 oz)
		ICKitchenScaleUnitOz(3),//. oz. unit   value: 3
		ICKitchenScaleUnitMg(4),//. mg. unit   value: 4   (1 g = 1000 mg)
		ICKitchenScaleUnitMlMilk(5),//. ml(milk). unit   value: 5
		ICKitchenScaleUnitFlOzWater(6),//. fl: oz(water). unit   value: 6   (1 fl: oz(water) = 29.57 ml)
		ICKitchenScaleUnitFlOzMilk(7);//. fl: oz(milk). unit   value: 7   (1 fl: oz(milk) = 30.8 ml)

		private final int value;

		ICKitchenScaleUnit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICKitchenScaleUnit value(int UnitValue) {
			switch (UnitValue) {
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
				default:
					return null;
			}
		}
	}

	public enum ICKitchenScaleNutritionFactType {
		ICKitchenScaleNutritionFactTypeCalorie,// 卡路里  unit: KCAL
		ICKitchenScaleNutritionFactTypeTotalCalorie,// 总卡路里  unit: KCAL
		ICKitchenScaleNutritionFactTypeTotalFat,// 总脂肪  unit: g
		ICKitchenScaleNutritionFactTypeTotalProtein,// 总蛋白质  unit: g
		ICKitchenScaleNutritionFactTypeTotalCarbohydrates,// 总碳水化合物  unit: g
		ICKitchenScaleNutritionFactTypeTotalFiber,// 总纤维  unit: g
		ICKitchenScaleNutritionFactTypeTotalCholesterd,//总胆固醇   unit: g
		ICKitchenScaleNutritionFactTypeTotalSodium,//总钠   unit: mg
		ICKitchenScaleNutritionFactTypeTotalSugar,//糖总和   unit: g
		ICKitchenScaleNutritionFactTypeFat,// 脂肪    按 100g 或者 100ml计算  unit: g
		ICKitchenScaleNutritionFactTypeProtein,// 蛋白    按 100g 或者 100ml计算  unit: g
		ICKitchenScaleNutritionFactTypeCarbohydrates,//碳水    按 100g 或者 100ml计算    unit: g
		ICKitchenScaleNutritionFactTypeFiber,// 纤维    按 100g 或者 100ml计算  unit: g
		ICKitchenScaleNutritionFactTypeCholesterd,//胆固醇   按 100g 或者 100ml计算 unit: mg
		ICKitchenScaleNutritionFactTypeSodium,//钠  按 100g 或者 100ml计算    unit: mg
		ICKitchenScaleNutritionFactTypeSugar,// 糖  按 100g 或者 100ml计算  unit: g
	};

	public enum ICBFAType {
		ICBFATypeWLA02(1),
		ICBFATypeUnknown(100),
		ICBFATypeRev(101),
		;
		private final int value;

		ICBFAType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ICBFAType valueOf(int value) {
			switch (value) {
				case 0x1:
					return ICBFATypeWLA02;
				default:
					return ICBFATypeRev;
			}
		}
	}

	public enum ICPeopleType {
		ICPeopleTypeNormal,
		ICPeopleTypeSportman;
	}

	public enum ICMeasureStep {
		ICMeasureStepMeasureWeightData,        // 测量体重，回调体重和阻抗信息   need AppMdel and AppUserIndex
		ICMeasureStepMeasureCenterData,        // 测量结果，只有体重   need AppMdel and AppUserIndex
		ICMeasureStepAdcStart,        //* 脂肪测量开始  need AppMdel and AppUserIndex
		ICMeasureStepAdcResult,        //* 脂肪测量结果   need AppMdel and AppUserIndex and ClacWeight
		ICMeasureStepHrStart,        // 心率开始测量    need AppMdel and AppUserIndex
		ICMeasureStepHrResult,        // 心率测量结果  needAppMdel and AppUserIndex and HeartRate
		ICMeasureStepMeasureOver,        // 测量完成

		;
	}

	public enum ICSkipMode {
		ICSkipModeFreedom,             //* 自由模式
		ICSkipModeTiming,              //* 定时模式
		ICSkipModeCount,               //* 定数模式
	}

	public enum ICSkipLightMode {
		ICSkipLightModeNone,            //没有亮灯
		ICSkipLightModeRPM,            //* 转速模式
		ICSkipLightModeTimer,           //* 计时模式
		ICSkipLightModeCount,           //* 计数模式
		ICSkipLightModePercent,         //* 百分比模式
		ICSkipLightModeTripRope,        //* 天天跳绳模式
		ICSkipLightModeMeasuring,        //* 正在测量模式
	}

	public enum ICUpgradeStatus {
		ICUpgradeStatusSuccess,           // *< 更新成功
		ICUpgradeStatusUpgrading,         // *< 更新中
		ICUpgradeStatusFail,              // *< 更新失败
		ICUpgradeStatusFailFileInvalid,   // *< 更新失败，文件错误
		ICUpgradeStatusFailNotSupport,    // *< 更新失败，设备不支持
	}

	/** 配网状态 */
	public enum ICConfigWifiState {
		ICConfigWifiStateSuccess,           // *< 配网成功
		ICConfigWifiStateWifiConnecting,    // *< 设备正在连接WIFI
		ICConfigWifiStateServerConnecting,  // *< 设备正在连接服务器
		ICConfigWifiStateWifiConnectFail,   // *< 设备连接WIFI失败
		ICConfigWifiStateServerConnectFail, // *< 设备连接服务器失败
		ICConfigWifiStatePasswordFail,      // *< 账号或密码错误
		ICConfigWifiStateFail,              // *< 配网失败
	}

}

/*
 * Decodes and describes a 16-bit device-model configuration value made of four 4-bit fields. The
 * day camera lens is in bits 0–3, the night camera lens in bits 4–7, the PIR lens in bits 8–11 and
 * the PIR module in bits 12–15. Each field has its own nested enum that extracts its nibble, maps
 * it through a lookup table to a constant (UNKNOWN when no constant matches) and can rebuild that
 * field's shifted bits. The outer class combines the four decodings to pick a day or night
 * detector setting, build a readable summary for a dialog, check that every field is known, and
 * report the largest encodable value to its ConfParam base.
 */
package com.lorvinex.confparam.param;

import android.content.Context;
import android.util.SparseArray;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.image.ImageConst.DetectorSetting;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;

import java.util.Locale;

/**
 * Configuration parameter stored under ConfId.CONFID_DEVICE_MODEL; its value is the packed model
 * word that the nested enums below decode.
 */
public class ConfDeviceModel extends ConfParam {
	/**
	 * Passes the device-model id with the given version and sequence numbers unchanged to
	 * ConfParam.
	 */
	public ConfDeviceModel(int verId, int seqNbr) {
		super(ConfId.CONFID_DEVICE_MODEL, verId, seqNbr);
	}

	/**
	 * Default form, used for fakeConfDeviceModel; passes version 0 and sequence number 0x13 to
	 * ConfParam.
	 */
	public ConfDeviceModel() {
		super(ConfId.CONFID_DEVICE_MODEL, 0, 0x13);
	}

	/**
	 * Each of these four helpers decodes one nibble of the model and returns the string resource
	 * id of the matching constant; an unrecognised nibble yields R.string.dev_param_unknown
	 * through the UNKNOWN constant.
	 */
	private static int getPIRModuleStrId(long model) {
		return ConfDeviceModel.PirModule.getFromDeviceModel(model).getName();
	}

	private static int getPIRLensStrId(long model) {
		return ConfDeviceModel.PirLens.getFromDeviceModel(model).getName();
	}

	private static int getNightCamLensStrId(long model) {
		return ConfDeviceModel.NightCameraLens.getFromDeviceModel(model).getName();
	}

	private static int getDayCamLensStrId(long model) {
		return ConfDeviceModel.DayCameraLens.getFromDeviceModel(model).getName();
	}

	/**
	 * Shorthand for the regular, non-UNCROPPED variant; same as passing isUncolored as false.
	 */
	public static DetectorSetting getDetectorSetting(long mod, boolean isDay) {
		return getDetectorSetting(mod, isDay, false);
	}

	/**
	 * Nests three lookups: camera lens (day or night, chosen by isDay), then PIR lens, then PIR
	 * module, and returns as soon as all three match. isUncolored is read only in the day branch
	 * and only where an UNCROPPED constant exists, so PIR_2_1 and KUBE_TR1164 combinations ignore
	 * it. Example: mod 0x4111 with isDay true decodes day lens 1 (MANDY_SPA46C), PIR lens 1
	 * (FT_V3) and module 4 (PIR_4_X_0), so it returns TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3, or the
	 * UNCROPPED form when isUncolored is true.
	 */
	public static DetectorSetting getDetectorSetting(long mod, boolean isDay, boolean isUncolored) {
		if (isDay) {
			// ICAutomatic
			switch (ConfDeviceModel.DayCameraLens.getFromDeviceModel(mod)) {
				// Under this lens PIR_4_X_0 is handled exactly like PIR_3_1_1 and shares its
				// settings; PIR_2_1 has an entry only with FT_V3, and PIR_3_1_4 only with
				// KUBE_TR1164.
				case MANDY_SPA46C:
					// MandyIC
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_2_1:
									return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_2_1_FT_V3;
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3;
									}  else {
										return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3;
									}
							}
							break;
						// FT_V3_LR_NZ shares the FT_V3_LRO settings here; PIR_2_1 has no entry
						// under these PIR lenses and drops to the break.
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO;
									}  else {
										return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO;
									}
							}
							break;
						case KUBE_TR1164:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_3_1_1_KUBE_TR1164;
								case PIR_3_1_4:
									return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_3_1_4_KUBE_TR1164;
							}
					}
					break;
				// Same layout as the Mandy branch above: PIR_4_X_0 reuses the PIR_3_1_1 settings
				// and FT_V3_LR_NZ reuses FT_V3_LRO.
				case EVETAR_M13B04218WR1:
					// EvetarIc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_2_1:
									return DetectorSetting.TR_DAY_EVETAR_M13B04218WR1_PIR_2_1_FT_V3;
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3;
									}  else {
										return DetectorSetting.TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3;
									}
							}
							break;
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO;
									}  else {
										return DetectorSetting.TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO;
									}
							}
							break;
						case KUBE_TR1164:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_KUBE_TR1164;
								case PIR_3_1_4:
									return DetectorSetting.TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_4_KUBE_TR1164;
							}
					}
				// Only PIR_3_1_1 and PIR_4_X_0 have entries for this lens, and both map to the
				// PIR_3_1_1 settings.
				case SMART_SECURITY_SL_4020B5MPD:
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3;
									}  else {
										return DetectorSetting.TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3;
									}
							}
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO;
									}  else {
										return DetectorSetting.TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO;
									}
							}
						case KUBE_TR1164:
					}
				// Unlike the lenses above, this lens gives PIR_4_X_0 its own PIR_4_1_0 settings
				// and keeps FT_V3_LR_NZ apart from FT_V3_LRO.
				case TRACE_OPTICAL_TRC_2021A603:
					// Toptical2aIc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3;
									}
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3;
									}
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ;
									}
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ;
									}
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO;
									}
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO;
									}  else {
										return DetectorSetting.TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO;
									}
							}
						case KUBE_TR1164:
					}
				// Here the flag has no effect for PIR_3_1_1 with FT_V3, which always returns the
				// regular setting, and under FT_V3_LRO only PIR_4_X_0 has an entry.
				case TRACE_OPTICAL_TRC_2053A601:
					// Toptical5Ic
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_DAY_TO_TRC_2053A601_PIR_3_1_1_FT_V3;
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3;
									} else {
										return DetectorSetting.TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3;
									}
								default:
									break;
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ;
									} else {
										return DetectorSetting.TR_DAY_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ;
									}
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ;
									} else {
										return DetectorSetting.TR_DAY_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ;
									}
								default:
									break;
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									if (isUncolored) {
										return DetectorSetting.TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO;
									} else {
										return DetectorSetting.TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO;
									}
								default:
							}
						case KUBE_TR1164:
						default:
							break;
					}
				default:
					break;
			}
			// Fallback for a model whose low 16 bits are all zero. Each nibble is then 0, and no
			// constant has code 0, so every lookup above gave UNKNOWN and reached default. Such a
			// value gets the Mandy, PIR 2.1, FT V3 day setting instead of UNKNOWN. A value like
			// 0x0010 does not qualify: its day lens is UNKNOWN, but its low bits are not zero, so
			// it ends as UNKNOWN.
			if (((int)mod & 0xFFFF) == 0) {
				return DetectorSetting.TR_DAY_MANDY_SPA46C_PIR_2_1_FT_V3;
			}
		} else {
			// NCAutomatic
			switch (ConfDeviceModel.NightCameraLens.getFromDeviceModel(mod)) {
				// The night branch mirrors the day branch but switches on the night lens. Both
				// Mandy night lenses map to the same SPA0464N settings, and isUncolored is never
				// consulted.
				case MANDY_SPA0464B:
				case MANDY_SPA0464N:
					// MandyNc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_2_1:
									return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_2_1_FT_V3;
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3;
							}
							break;
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3_LRO;
							}
							break;
					case KUBE_TR1164:
						switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
							case PIR_3_1_1:
							case PIR_4_X_0:
								return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_KUBE_TR1164;
							case PIR_3_1_4:
								return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_3_1_4_KUBE_TR1164;
							default:
								break;
						}
					}
				// Same module and PIR-lens grouping as the Mandy night branch, returning the
				// Evetar IR settings.
				case EVETAR_M13B04218IR:
					// EvetarNc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_2_1:
									return DetectorSetting.TR_NIGHT_EVETAR_M13B04218IR_PIR_2_1_FT_V3;
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3;
							}
							break;
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3_LRO;
							}
							break;
					case KUBE_TR1164:
						switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
							case PIR_3_1_1:
							case PIR_4_X_0:
								return DetectorSetting.TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_KUBE_TR1164;
							case PIR_3_1_4:
								return DetectorSetting.TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_4_KUBE_TR1164;
						}
					}
				case SMART_SECURITY_SL_4020B5MPN:
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3;
							}
						case FT_V3_LR_NZ:
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3_LRO;
							}
						case KUBE_TR1164:
					}
				// This lens has separate PIR_4_1_0 settings for PIR_4_X_0, except under
				// FT_V3_LR_NZ, where only PIR_3_1_1 has an entry.
				case TRACE_OPTICAL_TRC_2021A203:
					// Toptical2aNc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3;
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3;
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LR_NZ;
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LRO;
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3_LRO;
							}
						case KUBE_TR1164:
					}
				// Settings for this lens exist only for the PIR_4_X_0 module.
				case TRACE_OPTICAL_TRC_93008A2:
					// Toptical9Nc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LR_NZ;
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LR_NZ;
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LRO;
							}
						case KUBE_TR1164:
					}
					break;
				// As with the lens above, only the PIR_4_X_0 module has entries.
				case TRACE_OPTICAL_TRC_2040A18:
					// Toptical3Nc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LR_NZ;
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LR_NZ;
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LRO;
							}
						case KUBE_TR1164:
					}
					break;
				case TRACE_OPTICAL_TRC_20534A201:
					// Toptical5Nc
					switch (ConfDeviceModel.PirLens.getFromDeviceModel(mod)) {
						case FT_V3:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3;
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3;
							}
						case FT_V3_LR_NZ:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_3_1_1:
									return DetectorSetting.TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3_LR_NZ;
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LR_NZ;
								default:
									break;
							}
						case FT_V3_LRO:
							switch (ConfDeviceModel.PirModule.getFromDeviceModel(mod)) {
								case PIR_4_X_0:
									return DetectorSetting.TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LRO;
								default:
									break;
							}
						case KUBE_TR1164:
						default:
							break;
					}
				default:
					break;
			}
			// Same zero-model fallback as in the day branch, returning the Mandy SPA0464N, PIR
			// 2.1, FT V3 night setting.
			if (((int)mod & 0xFFFF) == 0) {
				return DetectorSetting.TR_NIGHT_MANDY_SPA0464N_PIR_2_1_FT_V3;
			}
		}
		// Reached for any decoded combination without an entry, including every value with an
		// unknown nibble whose low 16 bits are not all zero.
		return DetectorSetting.UNKNOWN;
	}

	/**
	 * Builds four "label: value" lines (day lens, night lens, PIR module, PIR lens) joined by
	 * newlines, with no trailing newline; an unknown nibble shows the dev_param_unknown text.
	 * Strings are resolved through the activity returned by SmartApp.instance(), so that activity
	 * must be available when this runs.
	 */
	public static String getConfDialogStr(long model) {
		String str = "";
		Context ctx = SmartApp.instance().getActivity();
		str += ctx.getString(R.string.dev_day_cam_lens) + ": " + ctx.getString(ConfDeviceModel.getDayCamLensStrId(model)) + "\n";
		str += ctx.getString(R.string.dev_night_cam_lens) + ": " + ctx.getString(ConfDeviceModel.getNightCamLensStrId(model)) + "\n";
		str += ctx.getString(R.string.dev_pir_module) + ": " + ctx.getString(ConfDeviceModel.getPIRModuleStrId(model)) + "\n";
		str += ctx.getString(R.string.dev_pir_lens) + ": " + ctx.getString(ConfDeviceModel.getPIRLensStrId(model));

		return str;
	}
	/**
	 * True only when each of the four nibbles maps to a real constant. For example, 0x4485 passes,
	 * while 0x4495 fails because night lens code 9 has no constant. It does not check that
	 * getDetectorSetting has an entry, so an allowed value such as 0x1311 (PIR_2_1 with FT_V3_LRO)
	 * still yields DetectorSetting.UNKNOWN.
	 */
	public static boolean isAllowedCombination(long val) {
		return DayCameraLens.getFromDeviceModel(val) != DayCameraLens.UNKNOWN
				&& NightCameraLens.getFromDeviceModel(val) != NightCameraLens.UNKNOWN
				&& PirLens.getFromDeviceModel(val) != PirLens.UNKNOWN
				&& PirModule.getFromDeviceModel(val) != PirModule.UNKNOWN;
	}

	/**
	 * Shared instance built with the default constructor, created once when the class initialises.
	 */
	public static ConfDeviceModel fakeConfDeviceModel = new ConfDeviceModel();

	/**
	 * ORs together the highest encoding of each field; the fields sit in separate nibbles, so none
	 * overlap. With the constants shown, this is 0x4000 | 0x400 | 0x80 | 0x5 = 0x4485.
	 */
	@Override
	public long getMaxValue() {
		return ConfDeviceModel.PirModule.getMaxDeviceModel()
				| ConfDeviceModel.PirLens.getMaxDeviceModel()
				| ConfDeviceModel.NightCameraLens.getMaxDeviceModel()
				| ConfDeviceModel.DayCameraLens.getMaxDeviceModel();
	}

	/**
	 * Shows the low 16 bits of getValue() as four zero-padded upper-case hex digits; higher bits
	 * are dropped, so 0x14485 prints "4485". Locale.US keeps the digits ASCII whatever the device
	 * locale.
	 */
	@Override
	public String toString() {
		String strDeviceModel = String.format(Locale.US, "%04X", (0x0000FFFF & getValue()));

		return strDeviceModel;
	}

	/**
	 * Decodes bits 12–15. Each constant pairs its field code with a string resource id; UNKNOWN
	 * uses -1, which no masked nibble can equal, so it is only ever returned as the lookup
	 * default.
	 */
	enum PirModule {
        //lookup table
        UNKNOWN (-1, R.string.dev_param_unknown),
        PIR_2_1		(0x1, R.string.dev_pir_module_pir_2_1),
        PIR_3_1_1	(0x2, R.string.dev_pir_module_pir_3_1_1),
        PIR_3_1_4	(0x3, R.string.dev_pir_module_pir_3_1_4),
        PIR_4_X_0	(0x4, R.string.dev_pir_module_pir_4_x_0);

        /**
         * value is the 4-bit field code; name is a string resource id, not text.
         */
        private int value;
        private int name;

        /**
         * Maps field codes to constants; filled once by the static block below, with UNKNOWN
         * stored under key -1.
         */
        private static final SparseArray<PirModule> lookup = new SparseArray<PirModule>();

        static {
            // Runs after all constants are built, so values() is complete; if two constants shared
            // a code, the later one would overwrite the earlier.
            for (PirModule s : PirModule.values()) {
                lookup.put(s.getValue(), s);
            }
        }

        PirModule(int value, int name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public int getName() {
            return this.name;
        }

        /**
         * Returns UNKNOWN for any code without a constant, such as 0 or 5 to 15 here.
         */
        public static PirModule get(int val) {
            return lookup.get(val, UNKNOWN);
        }
        /**
         * Shifts the model right 12 bits and keeps 4, e.g. 0x4485 gives 4, which is PIR_4_X_0; the
         * mask keeps the code in 0 to 15.
         */
        public static PirModule getFromDeviceModel(long val) { return get((int)(val >> 12) & 0x0000000F); }
        /**
         * Starts from UNKNOWN (-1), so any real constant replaces it; the result is the largest
         * code moved into place, 0x4000 for PIR_4_X_0.
         */
        public static long getMaxDeviceModel() {
            PirModule maxElem = PirModule.UNKNOWN;
            for (PirModule elem : PirModule.values()) {
                if (elem.getValue() > maxElem.getValue()) {
                    maxElem = elem;
                }
            }
            return maxElem.toDeviceModel();

        }
        /**
         * Inverse of getFromDeviceModel: the low 4 bits of value are moved to bits 12–15, computed
         * as int and widened to long.
         */
        public long toDeviceModel() { return (long)((value & 0x0F) << 12); }
    }
    /**
     * Decodes bits 8–11; lookup, get and UNKNOWN behave as in PirModule, with codes 1 to 4
     * defined.
     */
    enum PirLens {
        //lookup table
        UNKNOWN (-1, R.string.dev_param_unknown),
        FT_V3 	(0x1, R.string.dev_pir_lens_ft_v3),
        KUBE_TR1164	(0x2, R.string.dev_pir_lens_kube_tr1164),
        FT_V3_LRO		(0x3, R.string.dev_pir_lens_ft_v3_lro),
        FT_V3_LR_NZ		(0x4, R.string.dev_pir_lens_ft_v3_lr_nz);

        private int value;
        private int name;

        private static final SparseArray<PirLens> lookup = new SparseArray<PirLens>();

        static {
            for (PirLens s : PirLens.values()) {
                lookup.put(s.getValue(), s);
            }
        }

        PirLens(int value, int name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public int getName() {
            return this.name;
        }

        public static PirLens get(int val) {
            return lookup.get(val, UNKNOWN);
        }
        /**
         * e.g. 0x4485 shifted right 8 is 0x44, masked to 4, which is FT_V3_LR_NZ.
         */
        public static PirLens getFromDeviceModel(long val) { return get((int)(val >> 8) & 0x0000000F); }
        /**
         * FT_V3_LR_NZ holds the largest code, so this yields 0x400.
         */
        public static long getMaxDeviceModel() {
            PirLens maxElem = PirLens.UNKNOWN;
            for (PirLens elem : PirLens.values()) {
                if (elem.getValue() > maxElem.getValue()) {
                    maxElem = elem;
                }
            }
            return maxElem.toDeviceModel();

        }
        public long toDeviceModel() { return (long)((value & 0x0F) << 8); }
    }
    /**
     * Decodes bits 4–7; codes 1 to 8 are defined, so 0 and 9 to 15 decode to UNKNOWN.
     */
    enum NightCameraLens {
        //lookup table
        UNKNOWN (-1, R.string.dev_param_unknown),
        MANDY_SPA0464B 		(0x1, R.string.dev_night_cam_lens_mandy_spa0464b),
        MANDY_SPA0464N 		(0x2, R.string.dev_night_cam_lens_mandy_spa0464n),
        EVETAR_M13B04218IR 	(0x3, R.string.dev_night_cam_lens_evetar_m13b04218ir),
        SMART_SECURITY_SL_4020B5MPN	(0x4, R.string.dev_night_cam_lens_ss_sl_4020b5mpn),
        TRACE_OPTICAL_TRC_2021A203	(0x5, R.string.dev_night_cam_lens_to_trc_2021a203),
        TRACE_OPTICAL_TRC_93008A2	(0x6, R.string.dev_night_cam_lens_to_trc_93008A2),
        TRACE_OPTICAL_TRC_2040A18	(0x7, R.string.dev_night_cam_lens_to_trc_2040A6),
        TRACE_OPTICAL_TRC_20534A201	(0x8, R.string.dev_night_cam_lens_to_trc_20534A201);

        private int value;
        private int name;

        private static final SparseArray<NightCameraLens> lookup = new SparseArray<NightCameraLens>();

        static {
            for (NightCameraLens s : NightCameraLens.values()) {
                lookup.put(s.getValue(), s);
            }
        }

        NightCameraLens(int value, int name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public int getName() {
            return this.name;
        }

        public static NightCameraLens get(int val) {
            return lookup.get(val, UNKNOWN);
        }
        /**
         * e.g. 0x4485 shifted right 4 is 0x448, masked to 8, which is TRACE_OPTICAL_TRC_20534A201.
         */
        public static NightCameraLens getFromDeviceModel(long val) { return get((int)(val >> 4) & 0x0000000F); }
        /**
         * The largest code, 8, yields 0x80.
         */
        public static long getMaxDeviceModel() {
            NightCameraLens maxElem = NightCameraLens.UNKNOWN;
            for (NightCameraLens elem : NightCameraLens.values()) {
                if (elem.getValue() > maxElem.getValue()) {
                    maxElem = elem;
                }
            }
            return maxElem.toDeviceModel();
        }
        public long toDeviceModel() { return (long)((value & 0x0F) << 4); }
    }
    /**
     * Decodes bits 0–3 with no shift; codes 1 to 5 are defined.
     */
    enum DayCameraLens {
        //lookup table
        UNKNOWN (-1, R.string.dev_param_unknown),
        MANDY_SPA46C 			(0x1, R.string.dev_day_cam_lens_mandy_spa46c),
        EVETAR_M13B04218WR1 	(0x2, R.string.dev_day_cam_lens_evetar_m13b04218wr1),
        SMART_SECURITY_SL_4020B5MPD		(0x3, R.string.dev_day_cam_lens_ss_sl_4020b5mpd),
        TRACE_OPTICAL_TRC_2021A603		(0x4, R.string.dev_day_cam_lens_to_trc_2021a603),
        TRACE_OPTICAL_TRC_2053A601		(0x5, R.string.dev_day_cam_lens_to_trc_2053a601);

        private int value;
        private int name;

        private static final SparseArray<DayCameraLens> lookup = new SparseArray<DayCameraLens>();

        static {
            for (DayCameraLens s : DayCameraLens.values()) {
                lookup.put(s.getValue(), s);
            }
        }

        DayCameraLens(int value, int name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public int getName() {
            return this.name;
        }

        public static DayCameraLens get(int val) {
            return lookup.get(val, UNKNOWN);
        }
        /**
         * The int cast drops the upper bits and the mask keeps bits 0–3, e.g. 0x4485 gives 5,
         * which is TRACE_OPTICAL_TRC_2053A601.
         */
        public static DayCameraLens getFromDeviceModel(long val) { return get((int)val & 0x0000000F); }
        public static long getMaxDeviceModel() {
            DayCameraLens maxElem = DayCameraLens.UNKNOWN;
            for (DayCameraLens elem : DayCameraLens.values()) {
                if (elem.getValue() > maxElem.getValue()) {
                    maxElem = elem;
                }
            }
            return maxElem.toDeviceModel();
        }
        /**
         * Unshifted because this field is the lowest nibble; the largest code yields 0x5.
         */
        public long toDeviceModel() { return (long)(value & 0x0F); }
    }
}

/*
 * Builds a readable name for a mode rule from the triggers and actions it has enabled, using
 * localized string templates from the app's resources. getFullName packs the enabled triggers and
 * actions into one integer, with each kind of flag in its own decimal digit. It then matches that
 * integer against the companion constants to pick a template and fills it with device names.
 * Subclasses decide through getDisplayedName whether to show this generated name or some other
 * value, and getRuleNameProvider picks the subclass from the rule's runtime type. Combinations
 * with no matching constant yield an empty string.
 */
package com.torvilor.android.modes.rule

import com.torvilor.android.R
import com.torvilor.android.arlosmart.utils.ArloSmartUtils
import com.torvilor.android.camera.GatewayArloSmartDevice
import com.torvilor.android.camera.RuleSimple
import com.torvilor.android.modes.BaseRule
import com.torvilor.android.utils.AppSingleton

/**
 * Holds the rule being named; subclasses read it through baseRule when deciding what
 * getDisplayedName returns.
 */
abstract class RuleNameProvider<T : BaseRule>(protected val baseRule: T) {
    /**
     * Declared nullable, unlike getFullName, whose return type is a non-null String.
     */
    abstract fun getDisplayedName(): String?
    fun getFullName(): String {
        // Without a trigger device there is nothing to name, so the empty string is returned
        // before any flag is read.
        if (baseRule.triggerDevice == null) {
            return ""
        }
        val triggerDevice = baseRule.triggerDevice
        val actionDevice = baseRule.actionDevice
        // Packs flags into decimal digits: thousands for siren (1000), hundreds for triggers
        // (motion 100, audio 200), tens for push 10 and email 20, and units for video 1 and
        // snapshot 2. Within each digit the values add to at most 3, so distinct combinations
        // never collide, e.g. audio with push and email is 200+10+20 = 230.
        var sum = 0
        // trigger part
        if (baseRule.getTriggerEnabled(BaseRule.TriggerProxyType.motion)) {
            sum += NAME_MOTION
        }
        // Audio counts as a trigger when either the rule's own audio trigger is on or
        // ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera returns true for the trigger
        // device.
        if (baseRule.getTriggerEnabled(BaseRule.TriggerProxyType.audio) || ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(
                baseRule.triggerDevice
            )
        ) {
            sum += NAME_AUDIO
        }
        // For rules with automation the name depends on triggers alone, and actions are never
        // examined when a trigger is set. If neither trigger is enabled, sum is 0, no branch
        // matches and the action part below still runs.
        if (baseRule.hasAutomation()) {
            when (sum) {
                NAME_MOTION -> return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_if_motion_on,
                    triggerDevice!!.deviceName
                )

                NAME_AUDIO -> return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_if_audio_on,
                    triggerDevice!!.deviceName
                )

                NAME_MOTION + NAME_AUDIO -> return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_if_motion_or_audio_on,
                    triggerDevice!!.deviceName
                )
            }
        }
        // action part
        if (baseRule.getActionEnabled(
                baseRule.actionDeviceId,
                BaseRule.ActionProxyType.sirenAlert
            ) && !baseRule.getActionEnabled(
                baseRule.actionDeviceId,
                BaseRule.ActionProxyType.recordVideo
            ) && !baseRule.getActionEnabled(
                baseRule.actionDeviceId,
                BaseRule.ActionProxyType.recordSnapshot
            )
        ) {
            sum += NAME_SIREN
        } else {
            // Push and email take precedence over recording: if either is on, the video and
            // snapshot flags are never added, so motion with push and video gives 110, the push
            // name.
            if (baseRule.getActionEnabled(
                    baseRule.actionDeviceId,
                    BaseRule.ActionProxyType.pushNotification
                )
                || baseRule.getActionEnabled(
                    baseRule.actionDeviceId,
                    BaseRule.ActionProxyType.sendEmail
                )
            ) {
                if (baseRule.getActionEnabled(
                        baseRule.actionDeviceId,
                        BaseRule.ActionProxyType.pushNotification
                    )
                ) {
                    sum += NAME_PUSH
                }
                if (baseRule.getActionEnabled(
                        baseRule.actionDeviceId,
                        BaseRule.ActionProxyType.sendEmail
                    )
                ) {
                    sum += NAME_EMAIL
                }
            } else {
                // With both video and snapshot enabled 3 is added, e.g. motion gives 103, which
                // matches no case below, so the method returns the empty string.
                if (baseRule.getActionEnabled(
                        baseRule.actionDeviceId,
                        BaseRule.ActionProxyType.recordVideo
                    )
                ) {
                    sum += NAME_VIDEO
                }
                if (baseRule.getActionEnabled(
                        baseRule.actionDeviceId,
                        BaseRule.ActionProxyType.recordSnapshot
                    )
                ) {
                    sum += NAME_SNAPSHOT
                }
            }
        }

        // return motion part with action part
        when (sum) {
            // Siren names need the notify term, so the trigger device's parent is cast to
            // GatewayArloSmartDevice. If the parent is another type the cast throws, the catch
            // prints the stack trace, and control falls through to return the empty string.
            NAME_RESULT_SIREN_MOTION -> try {
                val arlo: GatewayArloSmartDevice =
                    triggerDevice!!.parent as GatewayArloSmartDevice
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_sound_notify_term_if_motion_is_detected,
                    arlo.getNotifyTerm(false),
                    triggerDevice.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_SIREN_AUDIO -> try {
                val arlo: GatewayArloSmartDevice =
                    triggerDevice!!.parent as GatewayArloSmartDevice
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_sound_notify_term_if_audio_is_detected,
                    arlo.getNotifyTerm(false),
                    triggerDevice.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_SIREN_MOTION_AUDIO -> try {
                val arlo: GatewayArloSmartDevice =
                    triggerDevice!!.parent as GatewayArloSmartDevice
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_sound_notify_term_if_motion_or_audio_is_detected,
                    arlo.getNotifyTerm(false),
                    triggerDevice.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Recording names take the action device's name first and the trigger device's name
            // second. A null action device makes !! throw NullPointerException, which is caught,
            // giving the empty string.
            NAME_RESULT_VIDEO_MOTION -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_record_video_if_motion_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_VIDEO_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_record_video_if_audio_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_VIDEO_MOTION_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_record_video_if_motion_or_audio_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_SNAPSHOT_MOTION -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_take_snapshot_if_motion_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_SNAPSHOT_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_take_snapshot_if_audio_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_SNAPSHOT_MOTION_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_take_snapshot_if_motion_or_audio_is_detected,
                    actionDevice!!.deviceName,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Push and email templates take only the trigger device's name as an argument.
            NAME_RESULT_PUSH_MOTION -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_if_motion_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_PUSH_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_if_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_PUSH_MOTION_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_if_motion_or_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_EMAIL_MOTION -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_email_alert_if_motion_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_EMAIL_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_email_alert_if_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_EMAIL_MOTION_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_email_alert_if_motion_or_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Push and email together sum to 130 for motion, 230 for audio and 330 for both
            // triggers.
            NAME_RESULT_PUSH_EMAIL_MOTION -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_and_email_alert_if_motion_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_PUSH_EMAIL_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_and_email_alert_if_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            NAME_RESULT_PUSH_EMAIL_MOTION_AUDIO -> try {
                return AppSingleton.getInstance().getString(
                    R.string.mode_rule_default_name_push_notification_and_email_alert_if_motion_or_audio_is_detected,
                    triggerDevice!!.deviceName
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        // Reached when the sum matches no case or when a matched case's lookup threw.
        return ""
    }

    companion object {
        // sum motion and audio trigger
        private const val NAME_MOTION = 100
        private const val NAME_AUDIO = 200

        // sum actions for single type
        private const val NAME_VIDEO = 1
        private const val NAME_SNAPSHOT = 2
        /**
         * Siren sits alone in the thousands digit and is only ever added without other action
         * values, so siren results are 1100, 1200 and 1300.
         */
        private const val NAME_SIREN = 1000
        private const val NAME_PUSH = 10
        private const val NAME_EMAIL = 20
        /**
         * Trigger-only results equal the raw trigger values and serve as bases for the combined
         * constants below.
         */
        private const val NAME_RESULT_MOTION = NAME_MOTION
        private const val NAME_RESULT_AUDIO = NAME_AUDIO
        private const val NAME_RESULT_MOTION_AUDIO = NAME_MOTION + NAME_AUDIO

        // sum of proper action for corresponding trigger
        private const val NAME_RESULT_VIDEO_MOTION = NAME_RESULT_MOTION + NAME_VIDEO
        private const val NAME_RESULT_SNAPSHOT_MOTION = NAME_RESULT_MOTION + NAME_SNAPSHOT
        private const val NAME_RESULT_PUSH_MOTION = NAME_RESULT_MOTION + NAME_PUSH
        private const val NAME_RESULT_EMAIL_MOTION = NAME_RESULT_MOTION + NAME_EMAIL
        private const val NAME_RESULT_PUSH_EMAIL_MOTION = NAME_RESULT_MOTION + NAME_PUSH + NAME_EMAIL
        private const val NAME_RESULT_SIREN_MOTION = NAME_RESULT_MOTION + NAME_SIREN
        private const val NAME_RESULT_VIDEO_AUDIO = NAME_RESULT_AUDIO + NAME_VIDEO
        private const val NAME_RESULT_SNAPSHOT_AUDIO = NAME_RESULT_AUDIO + NAME_SNAPSHOT
        private const val NAME_RESULT_PUSH_AUDIO = NAME_RESULT_AUDIO + NAME_PUSH
        private const val NAME_RESULT_EMAIL_AUDIO = NAME_RESULT_AUDIO + NAME_EMAIL
        private const val NAME_RESULT_PUSH_EMAIL_AUDIO = NAME_RESULT_AUDIO + NAME_PUSH + NAME_EMAIL
        private const val NAME_RESULT_SIREN_AUDIO = NAME_RESULT_AUDIO + NAME_SIREN
        private const val NAME_RESULT_VIDEO_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_VIDEO
        private const val NAME_RESULT_SNAPSHOT_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_SNAPSHOT
        private const val NAME_RESULT_PUSH_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_PUSH
        private const val NAME_RESULT_EMAIL_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_EMAIL
        private const val NAME_RESULT_PUSH_EMAIL_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_PUSH + NAME_EMAIL
        /**
         * Siren on motion and audio: 300+1000 = 1300, the largest value getFullName can match.
         */
        private const val NAME_RESULT_SIREN_MOTION_AUDIO = NAME_RESULT_MOTION_AUDIO + NAME_SIREN
        @JvmStatic
        fun getRuleNameProvider(rule: BaseRule): RuleNameProvider<*> {
            return if (rule is RuleSimple) SimpleRuleNameProvider(rule) else DefaultRuleNameProvider(rule)
        }
    }
}

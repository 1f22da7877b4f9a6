package com.welnotix.cert;

public final class R {
    private R() {

	}
	public static final class string {
		public static final int tmc_dialog_button_apply = 2131558483;
		public static final int tmc_dialog_button_cancel = 2131558484;
		public static final int tmc_dialog_button_ok = 2131558485;
		public static final int tmc_dialog_button_renew = 2131558486;
		public static final int tmc_dialog_message_apply_failed = 2131558487;
		public static final int tmc_dialog_message_apply_ok = 2131558488;
		public static final int tmc_dialog_message_cert_content = 2131558489;
		public static final int tmc_dialog_message_check_cert_expiring = 2131558490;
		public static final int tmc_dialog_message_check_cert_no = 2131558491;
		public static final int tmc_dialog_message_check_failed = 2131558492;
		public static final int tmc_dialog_message_query_cert_expired = 2131558493;
		public static final int tmc_dialog_message_query_cert_expiring = 2131558494;
		public static final int tmc_dialog_message_query_cert_info = 2131558495;
		public static final int tmc_dialog_message_query_cert_no = 2131558496;
		public static final int tmc_dialog_message_renew_failed = 2131558497;
		public static final int tmc_dialog_message_renew_ok = 2131558498;
		public static final int tmc_dialog_progress_message = 2131558499;
		public static final int tmc_dialog_title = 2131558500;
		public static final int tmc_setting_agent_gateway = 2131558501;
		public static final int tmc_setting_com_no = 2131558502;
		public static final int tmc_setting_device_type = 2131558503;
		public static final int tmc_setting_key_length = 2131558504;
		public static final int tmc_setting_web_sn = 2131558505;

		private string() {

		}
	}
}

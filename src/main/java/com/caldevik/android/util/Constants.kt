/*
 * Shared keys and codes for intents, activity types, chat media, page headers and gender
 * parameters, read through the companion object. Values must stay stable, because senders and
 * receivers match on them.
 */
package com.caldevik.android.util

interface Constants {
    companion object {

        /**
         * Request codes for startActivityForResult; the two must stay distinct so that results can
         * be told apart.
         */
        const val REQUEST_CODE_CONSULT = 10001
        const val USER_PAGER_PAGE = 1
        const val REQUEST_MEDICAL_HISTORY = 10002

        //Activity action types
        const val ACTIVITY_TYPE_CHAT = "chat"
        const val ACTIVITY_TYPE_CALL = "call"
        const val ACTIVITY_TYPE_PRES = "presc"

        const val DEFAULT_POOL_TIME = 5000

        //Intent extra strings
        const val EXTRA_QUEUE_TOKEN = "extra_queue_token"
        const val EXTRA_CHAT_AND_CALL = "extra_chat_and_call"
        const val EXTRA_WEB_URL = "extra_web_url"
        const val EXTRA_PRESCRIPTION = "extra_prescription"
        /**
         * Holds the same string as EXTRA_PRESCRIPTION_ID, so both names refer to one intent extra.
         */
        const val EXTRA_MEDICATION = "extra_prescription_id"
        const val EXTRA_FROM_REGISTRATION = "extra_from_reg"
        /**
         * Shares its value with EXTRA_MEDICATION_HISTORY_LIST, so the two names are
         * interchangeable as extra keys.
         */
        const val EXTRA_MEDICATION_HISTORY = "extra_medication_histories"
        const val EXTRA_NEWS = "extra_news"

        const val NEWS_TYPE_FEATURED = "news_featured"
        const val NEWS_TYPE_DEFAULT = "news_default"

        const val EXTRA_NEWS_ID = "extra_news_id"
        const val CHAT_MEDIA_TYPE = "media_type"
        const val CHAT_MEDIA_TYPE_TEXT = "text"
        const val CHAT_MEDIA_TYPE_IMAGE = "image"
        const val CHAT_MEDIA_PATH = "path"

        const val EXTRA_PRESCRIPTION_ID = "extra_prescription_id"
        const val EXTRA_USER_ACTIVITY = "extra_user_activity"
        const val EXTRA_AGENT = "extra_agent"
        const val CHANNEL_ID = 200
        const val KEY_USER = "key_user"

        const val KEY_AUTH_TOKEN = "key_auth_token"

        const val EXTRA_MEDICATION_HISTORY_LIST = "extra_medication_histories"


        const val HEADER_TYPE_DEFAULT = "header_default"
        const val HEADER_TYPE_SMALL = "header_small"
        const val HEADER_TYPE_MEDICATION = "header_medications"

        /**
         * The literal values of gender parameters, "m" and "fm".
         */
        const val PARAM_MALE = "m"
        const val PARAMS_FEMALE = "fm"

        const val EXTRA_CONSULTATION_FORM = "com.caldevik.channel.form"


    }

}

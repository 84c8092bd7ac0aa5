package com.caldevik.android.util

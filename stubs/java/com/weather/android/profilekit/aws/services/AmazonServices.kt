/*
 * Stand-in for the profile kit's Amazon SQS client: the AWS SQS SDK it wraps is not served by any
 * registry here. It sends the message as SQS's SendMessage form, unsigned, by a plain HTTP POST to
 * the queue URL of the config (in runs and tests the local server's queue route).
 */
package com.weather.android.profilekit.aws.services

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * @property queueUrl the URL of the change queue
 */
class AwsConfig(val queueUrl: String)

class AmazonServices private constructor(private val config: AwsConfig) {

    private val client = OkHttpClient()

    /**
     * Sends one message to the queue; blocks until the queue has answered.
     *
     * @throws IOException if the queue cannot be reached or refuses the message
     */
    @Throws(IOException::class)
    fun send(payload: String) {
        val request = Request.Builder()
                .url(config.queueUrl)
                .post(FormBody.Builder().add("Action", "SendMessage").add("MessageBody", payload).build())
                .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("SendMessage to ${config.queueUrl} failed: HTTP ${response.code()}")
            }
        }
    }

    companion object {
        @JvmStatic
        fun newQueue(config: AwsConfig) = AmazonServices(config)
    }
}

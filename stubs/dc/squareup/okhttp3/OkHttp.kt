// Stand-in for the script runtime's bundled okhttp copy, handing on to com.squareup.okhttp3:okhttp.
package dc.squareup.okhttp3

typealias OkHttpClient = okhttp3.OkHttpClient

class Request private constructor() {
    class Builder {
        private val request = okhttp3.Request.Builder()

        fun url(url: String) = apply { request.url(url) }

        fun post(body: FormBody) = apply { request.post(body.form) }

        /**
         * Builds okhttp3's Request, unlike the library, whose builder returns its own.
         */
        fun build(): okhttp3.Request = request.build()
    }
}

class FormBody private constructor(internal val form: okhttp3.FormBody) {
    class Builder {
        private val form = okhttp3.FormBody.Builder()

        fun add(name: String, value: String?) = apply { form.add(name, value) }

        fun build() = FormBody(form.build())
    }
}

package app.library.core

import org.json.JSONObject

/** One entry of a remote library: the book object and its chapter objects, as the web layer sends them. */
class BookWithChapters(val book: JSONObject, val chapters: List<JSONObject>)

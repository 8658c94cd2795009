package com.dalvotra.app.domain

import com.dalvotra.app.data.api.RouteDto
import com.google.gson.reflect.TypeToken

/** Carries the generic type of a cached route list for Gson. */
class RouteListTypeToken : TypeToken<List<RouteDto>>()

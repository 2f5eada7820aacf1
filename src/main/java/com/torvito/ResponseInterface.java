package com.torvito;

/** Result of an AdRequest */
interface ResponseInterface {

  void onResponse(AdResult result);
}

<?xml version="1.0" encoding="UTF-8"?>
<paper_fancy><category_list>
  <category><size>12x3.5</size><name>12x3.5</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>14x4</size><name>14x4</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>18x5</size><name>18x5</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>A4</size><name>A4</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>A3</size><name>A3</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>A2</size><name>A2</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
  <category><size>5x7</size><name>5x7</name><btn_on>https://app100.download.example/download/paper_fancy_s2/preview/on.jpg</btn_on><btn_out>https://app100.download.example/download/paper_fancy_s2/preview/off.jpg</btn_out></category>
</category_list></paper_fancy>

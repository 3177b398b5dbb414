<?xml version="1.0" encoding="UTF-8"?>
<galrilio>
  <category_list>
    <category><code>basic</code><name>basic</name><sort>1</sort><btn_on>https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg</btn_on><btn_out>https://app.photobook.example/download/galrilio_v2/preview/leather_off.jpg</btn_out></category>
  </category_list>
</galrilio>

<?xml version="1.0" encoding="UTF-8"?>
<simplebook><category_list><category><code>1</code><name>basic</name><sort>1</sort><btn_on>https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg</btn_on><btn_out>https://app100.photobook.example/download/simplebook_v2/preview/page_4x6.jpg</btn_out></category></category_list></simplebook>

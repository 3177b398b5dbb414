<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="5x8" product_count="1"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>sticker</book_type><book_size>5x8</book_size><version>1</version><size>1</size><name>Tattoo</name><book_content>tattoo_heart</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="ts_heart.xml" thumb="ts_heart.png"/></product>
  </fenralix_product_list>
</fenralix>

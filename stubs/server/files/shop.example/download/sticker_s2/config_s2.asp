<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="9x8" product_count="2"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>sticker</book_type><book_size>9x8</book_size><version>1</version><size>1</size><name>Big</name><book_content>s9x8_big</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="s9x8_big.xml" thumb="s9x8_big.png"/></product>
  </fenralix_product_list>
</fenralix>

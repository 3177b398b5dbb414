<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="5x8" product_count="1"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>sticker</book_type><book_size>5x8</book_size><version>1</version><size>1</size><name>Name</name><book_content>custom_name</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="cs_name.xml" thumb="cs_name.png"/></product>
  </fenralix_product_list>
</fenralix>

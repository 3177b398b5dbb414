<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="5x15" product_count="1"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>longsticker</book_type><book_size>5x15</book_size><version>1</version><size>1</size><name>Long</name><book_content>long_strip</book_content><origin_price>4000</origin_price><sale_price>3500</sale_price><need_img>2</need_img><code>basic</code><item type="page" xml="ls_strip.xml" thumb="ls_strip.png"/></product>
  </fenralix_product_list>
</fenralix>
